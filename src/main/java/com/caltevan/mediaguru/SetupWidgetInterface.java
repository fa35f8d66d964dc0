/*
 * Callback through which a screen is asked to set up a widget with a stack mode and transition.
 */
package com.caltevan.mediaguru;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;

interface SetupWidgetInterface {
	void SetupWidget(SaxParserConfigData.Page.Widget widget,
			SaxParserConfigData.Page.Widget.WidgetStackMode widgetStackMode,
			SaxParserConfigData.Page.Widget.WidgetTransition widgetTransition); 
}
