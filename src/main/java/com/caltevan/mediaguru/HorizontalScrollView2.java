/*
 * A HorizontalScrollView whose getSolidColor reports an opaque light grey. The framework uses that
 * colour as the background when it draws the fading edges.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollView2 extends HorizontalScrollView {

	public HorizontalScrollView2(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public HorizontalScrollView2(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public HorizontalScrollView2(Context context) {
	    super(context);
	}
	
    @Override
    public int getSolidColor() {
        // ARGB: alpha ff means opaque, and cccccc is light grey.
        return 0xffcccccc;
    }
	
}
