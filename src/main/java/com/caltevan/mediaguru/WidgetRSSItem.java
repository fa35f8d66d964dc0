/*
 * A WebView that shows one feed item as a small HTML page, with an optional bitmap laid over its
 * left edge. The constructor stores the item data and the configured image width, and blocks
 * touches. Init builds the page from the item's CSS, a heading and a paragraph, and then installs
 * the touch listener that reports taps. SetItemImage places the bitmap in a column whose width
 * comes from the same configured value that Init uses to indent the text.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserRSSData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetRSSItem extends WebView {
	
	public WidgetRSSItem(Context context, SaxParserRSSData ItemData, SaxParserConfigData.Page.Widget conf) {
		super(context);
		m_Data = ItemData;
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setFocusable(false);
		setClickable(false);
		// Returning true consumes every touch until Init replaces this listener, so the page
		// cannot be scrolled or tapped before its content is loaded.
		setOnTouchListener(new View.OnTouchListener() { 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// This goes through the override of setOnClickListener, so the logging listener is only
		// stored in m_OnClickHandler and runs from the touch listener that Init installs.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("RSSITEM", "click");
			}
		});
		
		
		getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		// This replaces the field default of 90 before Init or SetItemImage reads it.
		m_MaxImageSize = conf.articleImageWidth; 
	}
	
	public void Init(Boolean bHasImage, Boolean bBlogMode) {
		StringBuilder output = new StringBuilder();
		output.append("<style>");
		output.append(m_Data.sCssData);
		output.append("</style><body ");

		if (bHasImage) {
			// For example, a configured width of 90 gives "margin-left: 100px", which leaves room
			// for the image column.
			Integer leftIndent = m_MaxImageSize + 10;
			output.append("style=\"margin-left: " + leftIndent + "px;\"");
		}
		output.append(">");

		
		String txt;
		if (bBlogMode) {
			txt = m_Data.sAuthor;
		} else {
			txt = m_Data.sTitle;
		}
		// The non-greedy pattern removes each tag separately, so "<b>Hi</b>" becomes "Hi";
		// entities are left as they are.
		txt = txt.replaceAll("<.*?>", "");

		output.append("<h1>");
		output.append(txt);
		output.append("</h1>");
		
		txt = "";
		// Calendars with a year of 2000 or earlier count as having no date, and no time prefix is
		// added.
		if (m_Data.m_calendar.get(Calendar.YEAR) > 2000) {
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
			txt = formatter.format(m_Data.m_calendar.getTime()) + " \u201a\u00c4\u00a2 ";
		}
		
		
		String contentTxt;
		if (bBlogMode) {
			contentTxt = m_Data.sTitle;
		} else {
			contentTxt = m_Data.sDescription;
		}
		contentTxt = contentTxt.replaceAll("<.*?>", "");
		
		txt += contentTxt;
		
		output.append("<p>");
		output.append(txt);
		output.append("</p></body>");
		
		loadDataWithBaseURL(null, output.toString(), "text/html", "utf-8", null);
		Log.d("RSSITEM", "Load Data Called: " + m_Data.sTitle);
	
		// A tap fires the stored handler on ACTION_UP. Only ACTION_MOVE is consumed, so the other
		// events still reach the WebView, and a drag that ends with UP also fires the handler.
		setOnTouchListener(new View.OnTouchListener() { 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ( ((WidgetRSSItem)v).m_OnClickHandler != null) {
						((WidgetRSSItem)v).m_OnClickHandler.onClick(v);
					}
				}
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		
	}

	/**
	 * The listener is only stored and is not passed on to View, so it runs only from the touch
	 * listener that Init sets.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		m_OnClickHandler = l;
	}
	
	/**
	 * Removing earlier children lets a placeholder be replaced by the downloaded bitmap without
	 * stacking views. The width is the configured value times the density, so 90 at density 2
	 * gives 180 px.
	 */
	public void SetItemImage(Bitmap im) {
		
		removeAllViewsInLayout();
		float fDensity = getResources().getDisplayMetrics().density;
		ImageView iv = new ImageView(getContext());
		iv.setImageBitmap(im);
		FrameLayout.LayoutParams ImageLayout = new FrameLayout.LayoutParams((int)(m_MaxImageSize * fDensity), LayoutParams.FILL_PARENT);
		this.setPadding((int)(5 * fDensity), 0, 0, 0);
		addView(iv, ImageLayout);
	}
	
	
	private Integer m_MaxImageSize = 90;
	public String m_ImageURL;
	public Bitmap m_Image;
	public SaxParserRSSData m_Data;
	public View.OnClickListener m_OnClickHandler;
	
}
