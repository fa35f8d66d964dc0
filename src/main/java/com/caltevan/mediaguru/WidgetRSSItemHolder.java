/*
 * Holds one list row: its type, the parsed feed item, the URL of the item's first image and the
 * views built from them. SetArticleData must run first, since it sets mData and m_ImageURL.
 * InitArticle then builds the WidgetRSSItem and gives it either the image already held or a shared
 * placeholder. After outside code stores the downloaded bitmap in m_ArticleImage,
 * OnImageDownloadCompleted pushes it into the view. GetJSON turns the same fields into a
 * plain-text JSON object.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Html;
import android.widget.AbsListView;
import android.widget.TextView;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserRSSData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import se.lindab.taksystem2.R;

public class WidgetRSSItemHolder {
	enum ItemType {
		Unknown,
		Article,
		Advertisement,
		Header
	};
	
	ItemType type = ItemType.Unknown;
	
	public WidgetRSSItemHolder(ItemType type) {
		this.type = type;
	}

	private static String tag = WidgetRSSItemHolder.class.getSimpleName();
	
	SaxParserRSSData mData = null;
	WidgetRSSItem mView = null;
	String sTitle = "";
	String m_ImageURL = "";
	Bitmap m_ArticleImage = null;


	/**
	 * It is static, so every holder shares one placeholder, decoded on first use from the app icon
	 * resource.
	 */
	static Bitmap m_DefaultArticleImage = null;
    
    public void SetArticleData(SaxParserRSSData data) {
		
		mData = data;
		
		String sDescription;
		// The full content is searched for an image when it is non-empty; otherwise the
		// description is used.
		if (mData.sContent.equals("")) {
			sDescription = mData.sDescription;
		} else {
			sDescription = mData.sContent;
		}
		
	    // This is a plain substring test. If "<img" appears but the pattern finds no quoted src,
	    // m_ImageURL stays empty and the row is laid out without an image.
	    Boolean bHasImage = sDescription.contains("<img");
	    
	    // The reset keeps a reused holder from keeping the previous item's image URL.
	    m_ImageURL = "";
	    
	    if (bHasImage) {
	    	// Only the first img tag's src is taken, quoted with ' or ". Html.fromHtml decodes
	    	// entities such as &amp; inside the URL.
	    	Pattern p = Pattern.compile("<img.*?src=['\"](.*?)['\"]");
			Matcher m = p.matcher(sDescription);

			if (m.find()) {
				m_ImageURL = Html.fromHtml(m.group(1)).toString();
			}
    	}
	        
    }
    
    private TextView mTitleView = null;
    /**
     * The view is built once and cached, so later calls return it unchanged whatever context they
     * pass, and sTitle is read only when it is built.
     */
    public TextView getTitleView(Context context) {
    	if (mTitleView == null) {
    		System.out.println(tag + " getTitleView");
	    	mTitleView = new TextView(context);
	    	mTitleView.setPadding(20, 0, 0, 0);
	    	mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
	    	
			 // Set background of titleview
	    	ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
				@Override
				public Shader resize(int width, int height) {
					// The gradient spans the view's current height rather than the height
					// argument. The stops at 0, 20%, 80% and 100% run light, darker, darkest and
					// back to light.
					Shader lg = new LinearGradient(0, 0, 
						0, mTitleView.getHeight(),
						new int[] { 0xff666666, 0xff444444, 0xff222222, 0xff666666 },
						new float[] { 0, .2f, .8f, 1 }, 
						Shader.TileMode.REPEAT);
					 
					return lg;
				}
			};
			
			PaintDrawable p = new PaintDrawable();
			p.setShape(new RectShape());
			p.setShaderFactory(sf); 
			mTitleView.setBackgroundDrawable(p);
			mTitleView.setText(sTitle);
    	}
    	return mTitleView;
    }
    
    /**
     * m_ArticleImage must already hold the new bitmap. If InitArticle has not yet run, nothing
     * happens.
     */
    public void OnImageDownloadCompleted() {
    	// set the imageView
    	if (mView != null) {
    		mView.SetItemImage(m_ArticleImage);
    	}
    }
    
    public void InitArticle(Context context, float fDensity, SaxParserConfigData.Page.Widget conf) {
    	
    	mView = new WidgetRSSItem(context, mData, conf);
    	
    	// The placeholder is used only when an image is expected and none is held yet, so a bitmap
    	// that was already downloaded is kept.
    	if (!m_ImageURL.equals("")) {
    		// indicate that we are downloading an image by setting
        	// the m_ArticleImage to either the last set, or the default icon
        	if (m_ArticleImage == null) {
        		if (m_DefaultArticleImage == null) {
        			m_DefaultArticleImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        		}
        		m_ArticleImage = m_DefaultArticleImage;
        	} 
    	}
    	
    	mView.Init(!m_ImageURL.equals(""), conf.blogMode);
    	// The row height is the configured value times the density.
    	mView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)(conf.articleHeight * fDensity)));
    	// This runs even when there is no image URL, and m_ArticleImage is then whatever was last
    	// stored, which may be null.
    	mView.SetItemImage(m_ArticleImage);
    }
    
    public JSONObject GetJSON(SaxParserConfigData.Page.Widget conf) {
    	JSONObject JSO = new JSONObject();
		try {
			JSO.put("type", this.type.toString());
			
			// Header rows carry only a title, and the other keys get empty strings, so each object
			// has the same four keys.
			if (this.type == ItemType.Header) {
				JSO.put("title", sTitle);
				JSO.put("text", "");
				JSO.put("time", "");
				JSO.put("image", "");
			} else {
		
				String txt;
				// In blog mode the fields swap, as in WidgetRSSItem.Init: the text comes from the
				// title and the title from the author. This path reads sDescription, never
				// sContent.
				if (conf.blogMode) {
					txt = mData.sTitle;
				} else {
					txt = mData.sDescription;
				}
				
				txt = txt.replaceAll("<.*?>", "");
				// The text is cut after the tags are removed, so a 350-character text keeps its
				// first 200 characters and a shorter text stays whole.
				txt = txt.substring(0, Math.min(200, txt.length()));
				
				JSO.put("text", txt);
				
				String title;
				if (conf.blogMode) {
					title = mData.sAuthor;
				} else {
					title = mData.sTitle;
				}
				title = title.replaceAll("<.*?>", "");
				JSO.put("title", title);
				
				String time = "";
				// Only the hour and minute are kept, with no separator, and the value stays empty
				// for years of 2000 or earlier.
				if (mData.m_calendar.get(Calendar.YEAR) > 2000) {
					SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
					time = formatter.format(mData.m_calendar.getTime());
				}
				JSO.put("time", time);
				
				JSO.put("image", m_ImageURL);
			}
		} catch (JSONException e) {
			// On a JSONException, the keys already put are returned.
			e.printStackTrace();
		}
		return JSO;
    }
}
