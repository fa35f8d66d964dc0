/*
 * LinearLayout for a map-pins widget whose constructors pass only the context to LinearLayout and
 * keep neither the config nor the marker url; SetSetupWidgetInterface stores a static setup
 * interface shared by all instances.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.widget.LinearLayout;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;

public class WidgetMapPins extends LinearLayout
{
	static final String tag = "WidgetMaps";
	public static SetupWidgetInterface swi;

	public static void SetSetupWidgetInterface(SetupWidgetInterface sw)
	{
		swi = sw;
	}

	public WidgetMapPins(Context context, SaxParserConfigData.Page.Widget conf)
	{
		super(context);
	}
    public WidgetMapPins(MapsActivity context, String markerURL) {
        super(context);
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
}
