package com.caltevan.mediaguru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.widget.RadioButton;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;

/**
 * The tab of one page: its icon and label drawn by ShadedDrawable, in the given shade when checked
 * and in grey otherwise.
 */
public class ShadedRadioButton extends RadioButton {

	public SaxParserConfigData.Page m_Data;

	public ShadedRadioButton(Context context, SaxParserConfigData.Page page) {
		super(context);
		m_Data = page;
	}

	public void setState(Bitmap icon, int shade, String label) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_checked },
				new ShadedDrawable(icon, shade, label, true, getResources()));
		states.addState(new int[] {},
				new ShadedDrawable(icon, ShadedDrawable.SHADE_GRAY, label, false, getResources()));
		setButtonDrawable(states);
	}
}
