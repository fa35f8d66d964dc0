/*
 * Shows a list of feed articles inside a pull-to-refresh web view. The asset page RSS_Base.html is
 * loaded first; when it finishes and no download is running, a background task fetches each
 * configured source, parses RSS, PLIST, JSON or OpenContent data, and hands the items to an
 * adapter. The adapter keeps them in display order and repeats each insertion in the page through
 * JavaScript AddItem calls. The page calls back through a JavaScript bridge for its stylesheet
 * link, form destinations and item taps. Source content URLs are first resolved through
 * CommandHandler into a shared copy of the source list, and advertisements are fetched and
 * injected once the feed task ends.
 */
package com.caltevan.mediaguru;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltevan.mediaguru.SAX.JSONParserKanal5Play;
import com.caltevan.mediaguru.SAX.JSONParserOpenContent;
import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserPLIST;
import com.caltevan.mediaguru.SAX.SaxParserRSS;
import com.caltevan.mediaguru.SAX.SaxParserRSSData;
import com.caltevan.mediaguru.WidgetRSSItemHolder.ItemType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.lindab.taksystem2.R;

public class WidgetRSSHTML extends PullToRefreshWebView 
{
	/**
	 * Holds the user-info part of the most recent PDF URL that had one, used to build that
	 * request's Basic authorization header.
	 */
	String myData;
	static final String tag = "WidgetRSSHTML";
	/**
	 * The article view currently shown, replaced on each tap and on each next/previous step; the
	 * article context button acts on this view.
	 */
	WidgetHTML4 m_ArticleView;
	/**
	 * Toggled by the article context button: true shows the article's link page, false the parsed
	 * article; views built during next/previous navigation are created in the current mode.
	 */
	Boolean m_bArticleWebContent = false;
	/**
	 * Created in onPreExecute and dismissed on the first progress batch, on completion or on
	 * cancel.
	 */
	ProgressDialog m_Progress = null;
	/**
	 * Non-null while a feed download runs; onPageFinished starts a task only when this is null, so
	 * reloading the base page mid-download does not start a second one.
	 */
	DownloadRSSTask mMyAsyncTask = null;
	/**
	 * First source's resolved content URL as of the last attach; a different value on the next
	 * attach forces the page to reload.
	 */
	String oldRSSURLContent;
	JSInterface m_JSInterface;
	SaxParserConfigData.Page.Widget m_conf;
	String m_ArticleCSSURL;
	/**
	 * Static, so every instance shares whichever setup interface was passed to the most recently
	 * constructed widget.
	 */
	public static SetupWidgetInterface swi;
	Context m_context;
	/**
	 * Static and shared by all instances; set through SetOnLinkListener and replaced by the
	 * article view's handler when a command link is tapped.
	 */
	private static WidgetHTML4.LinkClicked myLinkClickHandler;
	//Cloned widget used to show the RSS articles
	SaxParserConfigData.Page.Widget m_ArticleWidget;
	WebView webView;
	/**
	 * Kept in a field so the same client stays referenced for the life of the widget.
	 */
	WebViewClient m_wcv;
	
	//Copy of the source list from config, holding the resolved content urls
	SaxParserConfigData.Page.Widget.Source[] sourceListCopy;
	
    //Pull to refresh
	private final PullToRefreshBase.OnRefreshListener defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener() 
	{
        // Reloads the page, which sends onPageFinished back to the base page and restarts the
        // download if none is running; the list is emptied directly, without notifying the
        // adapter, and the refresh spinner ends at once.
        public void onRefresh() 
        {
        	WebView v = getRefreshableView();
        	v.reload();
        	m_RSSItems.items.clear();
        	Log.d(tag, "REFRESHING WidgetRSSHTML!!!!");
        	onRefreshComplete();
        }
	};
	
	/**
	 * Ordered model of what the page shows; list positions match the indices passed to the page's
	 * AddItem, so the page's item indices can be used directly in getItem.
	 */
	RSSItemAdapter m_RSSItems;
	/**
	 * Sets labels, the web view client, the JavaScript bridge, stylesheet inheritance, the reload
	 * button and the article widget clone, then calls the reload button's OnClick, which starts
	 * the first load once the source URLs are resolved.
	 */
	public WidgetRSSHTML(Context con, SaxParserConfigData.Page.Widget oWidget, SetupWidgetInterface oSwi, String text)
	{
		super(con, text);
		
		// The pull label comes from the caller; every other header and footer label is looked up
		// through the application's Translate.
		mHeaderLayout.mPullLabel = text;
		mHeaderLayout.mReleaseLabel = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Release-to-update");
		mHeaderLayout.mRefreshingLabel = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Loading");
		mFooterLayout.mPullLabel = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Pull-down-to-update");
		mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Release-to-update");
		mFooterLayout.mRefreshingLabel = ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Loading");
        
        webView = getRefreshableView();
        setOnRefreshListener(defaultOnRefreshListener);
		
		String CssURL = "";
		m_conf = oWidget;
		// The resource id 0 is never used to inflate views, since getView builds every view
		// itself.
		m_RSSItems = new RSSItemAdapter(getContext(), 0, getRefreshableView());
		swi = oSwi;
		m_context = con;
		CssCache.GetCachedCSS(oWidget.styleCSSURL);
		
		//Set the WebViewClient to react on the onPageFinished event etc. in the webview
		m_wcv = new WebViewClient() 
		{
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					Log.d(tag, "onPageFinished. url: " + url);
					
					// Only the base asset page starts a download; other pages shown in this view
					// are ignored here.
					if (url.equals("file:///android_asset/RSS_Base.html"))
					{
						Log.d(tag, "onPageFinished. RSSHTML Base Load Finished");
						if (mMyAsyncTask == null)
						{
							mMyAsyncTask = new DownloadRSSTask();
							
							//Get source list
							sourceListCopy = m_conf.getSources();
							
							//Use command handler to resolve content urls
							CommandHandler CH =  new CommandHandler();
							// Writes each resolved URL back by index into the shared source copy
							// and empties the list, so Results must not hold more entries than
							// there are sources.
							CH.m_Callback = new CommandHandler.CallbackInterface() 
							{
								
								@Override
								public void CommandFinished(String[] Results, Object extra) 
								{
									for (int x=0;x < Results.length; x++)
									{
										sourceListCopy[x].contentURL = Results[x];
									}	
									
									//Clear existing items
									((RSSItemAdapter)m_RSSItems).clear();
								}
							};
							// Raw content URLs are collected in source order so that Results[x]
							// from the callback lines up with sourceListCopy[x].
							String[] slArray = new String[sourceListCopy.length];
							for (int x=0; x<sourceListCopy.length; x++)
							{
								slArray[x] = sourceListCopy[x].contentURL;
							}
							CH.ApplyCommands(getContext(), slArray, null);

							// The task receives the same Source objects the callback rewrites, so
							// it reads whatever contentURL each one holds when that source is
							// processed.
							mMyAsyncTask.execute(sourceListCopy);
						}
					}
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) 
				{
					Log.d(tag, "widgetRSSHTML shouldOverrideUrlLoading");
					boolean ret = false;
					// Returns true, which stops the web view from navigating, only when a static
					// link handler exists and reports that it handled the URL; otherwise the web
					// view loads the URL itself.
					if (myLinkClickHandler != null && myLinkClickHandler.OnLink(url, m_conf)) 
					{
						ret = true;
						Log.d(tag, "widgetRSSHTML shouldOverrideUrlLoading return true");
					}
					else
					{
						Log.d(tag, "widgetRSSHTML shouldOverrideUrlLoading return false");
					}
					return ret;
				}
		};
		
		webView.setWebViewClient(m_wcv);
		WidgetHTML4.KeyboardFix(getRefreshableView()); 
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		setVerticalScrollBarEnabled(false);
		
		m_JSInterface = new JSInterface();
		m_JSInterface.SetItemClickHandler(new RSSItemClickListener());
		// The page reaches this object as window.JSInterface and calls GetCSSTag, WebLog,
		// SetDestination and ItemClicked on it.
		webView.addJavascriptInterface(m_JSInterface, "JSInterface");
		
		// Example: stylesheets "a.css", "", "b.css", "" become "a.css", "a.css", "b.css", "b.css";
		// a leading empty value stays empty because CssURL starts as "".
		for (SaxParserConfigData.Page.Widget.Source s : oWidget.sources)
		{
			//An empty stylesheet inherits the previous source's stylesheet
			if (s.styleCSSURL.equals(""))
				s.styleCSSURL = CssURL;
			CssURL = s.styleCSSURL;
		}
		
		// The reload button: it re-resolves the source URLs, and once they are resolved it clears
		// the list and loads the base page, whose onPageFinished then starts the download.
		oWidget.contextButtonOverride = new SaxParserConfigData.Page.Widget.ContextOverride()
		{

			@Override
			public void OnClick() 
			{
				//Resolve the source urls
				sourceListCopy = m_conf.getSources();
				
				//Use command handler to resolve content urls
				CommandHandler CH =  new CommandHandler();
				CH.m_Callback = new CommandHandler.CallbackInterface() 
				{
					
					@Override
					public void CommandFinished(String[] Results, Object extra) 
					{
						for (int x=0;x < Results.length; x++)
						{
							Log.d("tag", "hajdede" + sourceListCopy[x].contentURL);
							sourceListCopy[x].contentURL = Results[x];
						}

						((RSSItemAdapter)m_RSSItems).clear();
						Log.d(tag, "loading RSS_Base.html");
						webView.loadUrl("file:///android_asset/RSS_Base.html");
					}
				};
				String[] slArray = new String[sourceListCopy.length];
				for (int x=0; x<sourceListCopy.length; x++)
				{
					slArray[x] = sourceListCopy[x].contentURL;
				}
				CH.ApplyCommands(getContext(), slArray, null);

			}

			@Override
			public Bitmap GetIcon() 
			{
				return BitmapFactory.decodeResource(getResources(), R.drawable.reload);
			}

			@Override
			public Boolean IsEnabled() 
			{
				return true;
			}
			
		};
		
		//Clone the widget to show RSS articles in
		m_ArticleCSSURL = oWidget.styleCSSURL;
		try 
		{
			m_ArticleWidget = oWidget.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		// The clone is retyped as an HTML5 widget with no tab bar and no parent, so the article
		// pages pushed from this list stand on their own.
		m_ArticleWidget.type = "HTML5";
		m_ArticleWidget.tabBar = false;
		m_ArticleWidget.oParent = null;
		// Starts the first load; sourceListCopy is set synchronously inside OnClick, which
		// onAttachedToWindow depends on.
		oWidget.contextButtonOverride.OnClick();
	}
	
	/**
	 * On first attach oldRSSURLContent is null, so any non-null first URL differs and the base
	 * page is reloaded; later attaches reload only when the first source's resolved URL has
	 * changed, for example after SetDestination rewrote it.
	 */
	@Override
	protected void onAttachedToWindow() 
	{
		if (!sourceListCopy[0].contentURL.equals(oldRSSURLContent))
	        {
	        	oldRSSURLContent = sourceListCopy[0].contentURL;
				((RSSItemAdapter)m_RSSItems).items.clear();
				webView.loadUrl("file:///android_asset/RSS_Base.html");
	        }
		super.onAttachedToWindow();
	}
	
	/**
	 * Runs on a new thread: the ad URLs are resolved through CommandHandler, then each ad's HTML
	 * is downloaded, rewritten and handed to the page's AddAdvert on the UI thread. Called when
	 * the feed task finishes.
	 */
	protected void downloadAdsRunnable()
	{
		Log.v(tag, "downloadAdsRunnable");
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				Log.v(tag, "downloadAdsRunnable. run()");
				
				final CommandHandler CH = new CommandHandler();
				CH.m_Callback = new CommandHandler.CallbackInterface() 
				{
					
					@Override
					public void CommandFinished(String[] Results, Object extra) 
					{
						Log.v(tag, "downloadAdsRunnable. commandFinished");
						for (int i=0; i<m_conf.advertisements.size(); i++)
						{
							final SaxParserConfigData.Page.Widget.Advertisement ad = m_conf.advertisements.get(i);
							InputStream in;
							try 
							{
								Log.v(tag, "downloadAdsRunnable. try {");
								in = NetworkUtil.OpenHttpConnection(Results[i]);

								// The \A delimiter makes the scanner return the whole stream as a
								// single token.
								ad.contentHTML = new Scanner(in).useDelimiter("\\A").next();
								in.close();
								
								// Form submits are routed to the parent page's formSubmitHandler,
								// and a base tag makes relative links inside the ad resolve
								// against the ad's own URL; both matches are literal, lowercase
								// and use replaceAll's regex form.
								ad.contentHTML = ad.contentHTML.
										replaceAll("<form ", "<form onSubmit=\"return parent.formSubmitHandler(this);\" ").
										replaceAll("<head>", "<head><base href=\"" + ad.contentURL + "\"/>");
								
								// A missing or zero cell height falls back to 75.
								if (ad.cellHeight == null)
								{
									ad.cellHeight = 75;
								}
								else if (ad.cellHeight == 0)
								{
									ad.cellHeight = 75;
								}
								
								// loadUrl must run on the UI thread, so the call is posted; the
								// ad's HTML is cleared only after its JSON has been sent to the
								// page.
								webView.post(new Runnable()
								{
									@Override
									public void run() 
									{
										Log.v(tag, "downloadAdsRunnable. post to UI" + ad.ToJSON());
										webView.loadUrl("javascript:AddAdvert(" + ad.ToJSON()+ ")");
										ad.contentHTML = "";
									}
								});
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
							}
						}
					}
				};
				
				// URLs go in list order so Results[i] in the callback matches
				// advertisements.get(i).
				String[] adUrls = new String[m_conf.advertisements.size()];
				for (int i=0; i<adUrls.length; i++) 
				{
					Log.v(tag, "downloadAdsRunnable. for each adUrl: " + m_conf.advertisements.get(i).contentURL);
					adUrls[i] = m_conf.advertisements.get(i).contentURL; 
				}
				
				Log.v(tag, "downloadAdsRunnable. CH.ApplyCommands");
				CH.ApplyCommands(m_context, adUrls, m_conf.advertisements);
			}
		}).start();
		
	}
	
	//Adapter class for RSS Items
	public class RSSItemAdapter extends ArrayAdapter<WidgetRSSItemHolder>
	{
	    /**
	     * Screen density handed to InitArticle when an article view is built.
	     */
	    final float fDensity = getResources().getDisplayMetrics().density;
		/**
		 * The adapter's own storage; getItem, getCount, clear and getView read this list instead
		 * of the ArrayAdapter's internal one.
		 */
		LinkedList<WidgetRSSItemHolder> items = new LinkedList<WidgetRSSItemHolder>();

		//The webview the items are rendered into
		WebView m_target;
		
		
		public RSSItemAdapter(Context context,
		int textViewResourceId, WebView target) {
		super(context, textViewResourceId);
		m_target = target;
		}
		
		/**
		 * Returns the item at a list position, headers included; an out-of-range position throws
		 * from LinkedList.get.
		 */
		public WidgetRSSItemHolder getItem(int position) 
		{
			Log.d(tag, "position was " + position);
		    WidgetRSSItemHolder item = items.get(position);
		    if (position == 0)
		    	Log.d(tag, "pos 0 is = " + item.sTitle);
		    for (int i = 0; i < items.size(); i++)
		    {
		    	WidgetRSSItemHolder item2 = items.get(i);
		    	if (item2.mData != null)
		    	{
		    		Log.d(tag, "" + position + " " + i + " item2 = " + item2.mData.sTitle);
		    	}
		    	else
		    	{
		    		Log.d(tag, "" + position + " " + i + " item2 = " + item2.sTitle);
		    	}
		    }
		    return((item == null) ? null : item);
		}
		
		/**
		 * Inserts an item in display order and mirrors the insert in the page. Any displayOrder
		 * other than "reverse" or "alphabetical" (case ignored) sorts newest first; "reverse"
		 * sorts oldest first; "alphabetical" sorts by title, ignoring case. If no insertion point
		 * is found the item is appended. A date header may then be inserted directly before it.
		 */
		public void add(WidgetRSSItemHolder object) 
		{
			// The first source's cell height is sent to the page before each insert when it is set
			// and non-zero.
			if(m_conf.sources.getFirst().cellHeight != null)
			{
				if (m_conf.sources.getFirst().cellHeight != 0)
				{
					m_target.loadUrl("javascript:SetCellHeight(" + m_conf.sources.getFirst().cellHeight + ")");
					Log.d(tag, "the cellHeight set to " + m_conf.sources.getFirst().cellHeight);
				}
			}
			int i = 0;
			// The loop runs to i == size inclusive so the append case is handled inside it; each
			// break leaves i at the new item's index, which the header check below relies on.
			while (i <= items.size())
			{
				if (i == items.size())
				{
					Log.v(tag, "i == items.size(). Saving and breaking! object title was: " + object.mData.sTitle);
					Log.v(tag, "i = " + i);
					items.add(object);
					Log.d(tag, "javascript:AddItem(-1, " + object.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
					m_target.loadUrl("javascript:AddItem(-1, "+ object.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
					break;
				}
				else
				{
					// An article is dropped as a duplicate when an article the walk passes before
					// the insertion point has both the same link and the same guid.
					if (object.type == ItemType.Article)
					{
		                if ( items.get(i).type == WidgetRSSItemHolder.ItemType.Article && items.get(i).mData.sLink.equals( object.mData.sLink ) && items.get(i).mData.sGuid.equals( object.mData.sGuid ))
		                {
		                    Log.v( tag, "add(). Tried to insert duplicate." );
		                    return;
		                }
					}
					int i32CompSettings = 0;
					if (m_conf.displayOrder.equalsIgnoreCase("reverse"))
					{
						i32CompSettings = 1;
					}
					else if (m_conf.displayOrder.equalsIgnoreCase("alphabetical"))
					{
						i32CompSettings = 2;
					}
					
					// iCompRes stays 0 for headers, so a header is never chosen as the insertion
					// point; Calendar.compareTo returns -1, 0 or 1.
					int iCompRes = 0;
					if(i32CompSettings < 2)
					{
						if (items.get(i).type==ItemType.Article){
							iCompRes = items.get(i).mData.m_calendar.compareTo(object.mData.m_calendar);
						}
						// Newest first: insert before the first article older than the new one.
						// Oldest first: insert before the first item newer than it.
						if (
								(items.get(i).type==ItemType.Article && iCompRes == -1 && i32CompSettings == 0)
								||(iCompRes == 1 && i32CompSettings == 1)
								)
						{
							if (i > 0)
							{
								// If the insertion point follows a date header and the article
								// there is on another day, the new item moves in front of that
								// header. Example: [Header(Mar 3), A(Mar 3)] plus B(Mar 4), newest
								// first: i=1, then i becomes 0, giving [B, Header(Mar 3), A].
								if (
										items.get(i-1).type==ItemType.Header  &&
										items.get(i).mData.m_calendar.get(Calendar.DAY_OF_YEAR) != object.mData.m_calendar.get(Calendar.DAY_OF_YEAR))
								{
									i--;
								}
							}
							Log.d(tag, "javascript:AddItem(" + i + ", " + object.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
							m_target.loadUrl("javascript:AddItem(" + i + ", " + object.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
							items.add(i, object);
							break;
						}
					}
					else if ((i32CompSettings == 2) && items.get(i).type == ItemType.Article && items.get(i).mData != null
							 && items.get(i).mData.sTitle.length() > 0)
					{
						String newTitle = object.mData.sTitle;
						String oldTitle = items.get(i).mData.sTitle;
		                int iCompRes2 = newTitle.compareToIgnoreCase( oldTitle );
		                if ( iCompRes2  <= 0){
							Log.d(tag, "javascript:AddItem(" + i + ", " + object.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
							m_target.loadUrl("javascript:AddItem(" + i + ", " + object.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
							items.add(i, object);
							break;       
		                }
					}
				}
				i++;
				
			}
			// A date header is added only when headers are not switched off, displayOrder is
			// exactly "normal" or "reverse" (case-sensitive here), the item's year is after 2000,
			// and the item is first or follows an article from another day. In the example above,
			// B at 0 gets Header(Mar 4) in front of it.
			if (
					(m_conf.headers == null || m_conf.headers == true) &&
					(
						(m_conf.displayOrder.equals("normal"))
						||
						(m_conf.displayOrder.equals("reverse"))
					) 

					&&
					(
						(i==0) 
						||
						( 
								(i > 0) &&
								items.get(i-1).type==ItemType.Article &&
								items.get(i-1).mData.m_calendar.get(Calendar.DAY_OF_YEAR) != object.mData.m_calendar.get(Calendar.DAY_OF_YEAR)
						)
					) &&
					object.mData.m_calendar.get(Calendar.YEAR) > 2000
				)
					
			{
				Log.d(tag, "add(). Insert date label.");
				
				WidgetRSSItemHolder dateItem = new WidgetRSSItemHolder(ItemType.Header);
				dateItem.sTitle = object.mData.getFormattedDate(false);
				Log.d(tag, "javascript:AddItem(" + i + ", " + dateItem.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
				m_target.loadUrl("javascript:AddItem(" + i + ", " + dateItem.GetJSON(m_conf).toString() + ", '" + m_conf.displayOrder + "')");
				// The header goes in at i, pushing the new item to i+1, and the page receives the
				// same index.
				items.add(i, dateItem);
			}
			
			this.notifyDataSetChanged();
			
		}
		
		WidgetRSSItemHolder[] getItemArray()
		{
			WidgetRSSItemHolder[] r = new WidgetRSSItemHolder[items.size()];
			return (WidgetRSSItemHolder[])items.toArray(r);
		}
		
		@Override
		public void clear()
		{
			items.clear();
			this.notifyDataSetChanged();
		}
		
		public int getCount() 
		{
		    return items.size();
		}

		/**
		 * Converts a list position that includes headers into an article ordinal. Example: [H, A,
		 * A, H, A] with position 4 counts articles at 1, 2 and 4, giving 2; a header's position
		 * gives the preceding article's ordinal, or -1 when none comes before it.
		 */
		public int getArticleIndexForPosition(int iTarget)
		{
			int iArticleIndex = -1;
			for (int i=0 ; i<items.size() ; i++)
			{
				if (items.get(i).type == ItemType.Article)
				{
					iArticleIndex++;
				}
				if (i==iTarget)
				{
					break;
				}
			}
			return iArticleIndex;
		}
		
		/**
		 * Inverse of getArticleIndexForPosition: returns the data of the item where the running
		 * article count reaches the target; a target at or past the article count returns null.
		 */
		public SaxParserRSSData getArticleAtIndex(int iTarget)
		{
			int iArticleIndex = -1;
			Log.d(tag, "getArticleAtIndex: " + iTarget);
			for (int i=0 ; i<items.size() ; i++)
			{
				if (items.get(i).type == ItemType.Article)
				{
					iArticleIndex++;
				}
				if (iArticleIndex == iTarget)
				{
					return items.get(i).mData;
				}
			}
			return null;
		}
		
		public int getArticleCount()
		{
			int iCount = 0;
			for( WidgetRSSItemHolder rw : items )
			{
				if(rw.type == ItemType.Article)
				{
					iCount++;
				}
			}
			return iCount;
		}

		/**
		 * Header rows use the holder's title view, advertisements a plain "ADVERT" text view, and
		 * articles their own view scrolled back to the top.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			WidgetRSSItemHolder oItem = items.get(position);
			System.out.println("View getView. Type: "+oItem.type);
			View mView = null;
			switch (oItem.type)
			{
			case Header:
				mView = ((WidgetRSSItemHolder)oItem).getTitleView(getContext());
				break;
			case Advertisement:
				mView = new TextView(getContext());
				((TextView)mView).setText("ADVERT");
				break;
			case Article:
				if (oItem.mView==null)
				{
					System.out.println("case Article!");
					oItem.InitArticle(getContext(), fDensity, m_conf);
					oItem.getTitleView(m_context);
				}

				System.out.println("case Article!");
				oItem.InitArticle(getContext(), fDensity, m_conf);
				oItem.getTitleView(m_context);
				
				oItem.mView.scrollTo(0, 0);
				mView = oItem.mView;
				break;
			default:
				break;
			}
			return mView;
		}
	}
	
	public class JSInterface
	{
		/**
		 * Set once in the widget constructor to the RSSItemClickListener.
		 */
		ItemClickInterface m_ClickHandler;
		/**
		 * Created on the thread that builds the widget; bridge calls from the page are posted
		 * through it so clicks and navigation run on that thread.
		 */
		Handler h = new Handler();
		
		private void SetItemClickHandler(ItemClickInterface handler)
		{
			m_ClickHandler = handler;
		}
		

		/**
		 * Returns a stylesheet link tag for the first source, or an empty string when it has no
		 * stylesheet; one fixed URL is replaced with the bundled RSS_Default.css, and the
		 * replacement is written back into the config, so it persists.
		 */
		public String GetCSSTag()
		{
			Log.d(tag, "GetCSSTag");
			String TagBuilder = "";
			if (m_conf.sources.getFirst().styleCSSURL != null && m_conf.sources.getFirst().styleCSSURL != "")
			{
				if(m_conf.sources.getFirst().styleCSSURL.equals("http://cdn.example/html/BrandApp/15222/App/css/table2.css"))
				{
					m_conf.sources.getFirst().styleCSSURL = "file:///android_asset/RSS_Default.css"; 
				}
				Log.d(tag, "GetCSSTag " + "<link href='"+ m_conf.sources.getFirst().styleCSSURL  +"' type='text/css' rel='stylesheet' />");
				TagBuilder = "<link href='"+ m_conf.sources.getFirst().styleCSSURL  +"' type='text/css' rel='stylesheet' />";
			}
			return TagBuilder;
		}
		
		public void WebLog(String msg)
		{
			Log.d(tag, "webLog (String msg): " + msg);
		}
		
		public void SetDestination( String destination, String[] keys, String[] values )
		{
			for( int i=0 ; i<keys.length ; i++ )
			{
		        FormCache.getInstance().SetValue( m_conf, keys[i], values[i] );
			}
			CommandHandler CH =  new CommandHandler();
			CH.m_Callback = new CommandHandler.CallbackInterface() 
			{
				
				@Override
				public void CommandFinished(String[] Results, Object extra) 
				{
					//First result is destination url
					String destination = Results[0];
					
					if( Results.length>1 )
					{
						destination = destination + '?';
					}

					// Results after the first come in key/value pairs; only values are
					// URL-encoded, and each pair ends with '&'.
					for (int x=1;x < Results.length; x+=2)
					{
						destination += Results[x] + '=' + URLEncoder.encode(Results[x+1]) + '&';
					}
					//Remove the trailing '&'
					if( Results.length>1 )
					{
						destination = destination.substring(0, destination.length() - 1);
					}
					Log.d(tag, "Destination = " + destination);
					
					// Only the first destination is updated and marked for a forced refresh; the
					// widget it points to gets the new URL as its first source's content URL, and
					// is opened through the static link handler on the handler's thread.
					if (m_conf.destinations.size() != 0)
					{
						SaxParserConfigData.Page.Widget.Destination d = m_conf.destinations.getFirst();
						d.sourceURL = destination;
						d.forceRefresh = true;
						SaxParserConfigData c = ((ApplicationMediaGuru)getContext().getApplicationContext()).GetConf();
						SaxParserConfigData.Page.Widget wTarget = c.findWidgetByUrl(d.destinationURL);
						
						if (wTarget != null)
						{
							wTarget.sources.getFirst().contentURL = destination;
							h.postDelayed(new MyThread(2, d.destinationURL), 0);
						}
					}
				}
			};
			
			String[] args = new String[keys.length * 2 + 1];
			args[0] = destination;
			for (int i=0; i<keys.length; i++)
			{
				args[i*2+1] = keys[i];
				args[i*2+2] = values[i];
			}
			
			CH.ApplyCommands(getContext(), args, null);
		}
		
		/**
		 * The page passes the list position as a string; it is parsed and the click handler runs
		 * later on the handler's thread.
		 */
		public void ItemClicked(String Index)
		{
			if (m_ClickHandler != null)
			{
				h.postDelayed(new MyThread(1, Integer.parseInt(Index)), 0);
			}
		}

		/**
		 * Action 1 passes an Integer list position to the click handler; action 2 passes a String
		 * URL to the static link handler.
		 */
		public class MyThread implements Runnable
		{
			Integer m_action;
			Object m_arg;
		    public MyThread(Integer action, Object arg)
		    {
		        m_action = action;
		        m_arg = arg;
		    }
			@Override
			public void run() 
			{
				switch (m_action)
				{
				case 1:
					m_ClickHandler.OnItemClicked((Integer)m_arg);
					break;
				case 2:
					myLinkClickHandler.OnLink((String)m_arg, m_conf);
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Each source's parsed items are published as one batch, which the UI thread adds to the
	 * adapter; the Integer result is always 0.
	 */
	private class DownloadRSSTask extends AsyncTask<SaxParserConfigData.Page.Widget.Source, SaxParserRSSData, Integer> 
	{
		/**
		 * Items published across all sources in the current run, after limits are applied.
		 */
		private int iTotalItems;
		@Override
		protected Integer doInBackground(SaxParserConfigData.Page.Widget.Source... params) 
		{
			Log.d(tag, "DownloadRSSTask.doInBackground with " + params.length + " sources");
			iTotalItems = 0;
			
			for (SaxParserConfigData.Page.Widget.Source source : params)
			{
				Log.d(tag, "Processing RSS URL " + source.contentURL);
				long startTime = System.currentTimeMillis();
				// A failed or empty download skips the source with nothing published for it.
				ByteArrayOutputStream dataStream = NetworkUtil.getByteStream(source.contentURL);

				if (dataStream == null || dataStream.size() == 0)
					continue;
				
				Log.d(tag, "RSS (0) download finished in " + (System.currentTimeMillis() - startTime) + " ms.");
				
				startTime = System.currentTimeMillis();
				LinkedList<SaxParserRSSData> rssData = new LinkedList<SaxParserRSSData>();
				
				// A missing content type is treated as RSS.
				if (source.contentType == null || source.contentType.equals("RSS") || source.contentType.equals("PLIST") )
				{
					try
					{
						SAXParserFactory spf = SAXParserFactory.newInstance(); 
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader(); 
						
						//Don't resolve external entities in downloaded feeds
						try
						{
							// Both features are turned off before parsing; a reader that rejects
							// them keeps its defaults.
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						}
						catch (SAXException e)
						{
							//The reader doesn't support turning these off
						}
						
						if (source.contentType != null && !source.contentType.equals("RSS"))
						{
							if( source.contentType.equals("PLIST") )
							{
								SaxParserPLIST plistHandler = new SaxParserPLIST();
								xr.setContentHandler(plistHandler);
								// rssData is taken from the handler before parsing and read after
								// it, so the items come from the list getData hands back.
								rssData = plistHandler.getData();
							}
						}
						else // this is RSS data
						{
							SaxParserRSS rsshandler = new SaxParserRSS();
							xr.setContentHandler(rsshandler);
							rssData = rsshandler.getData();
						}
						
						// The charset is detected from the downloaded bytes and the text is
						// decoded with it before SAX parsing.
						String encoding = NetworkUtil.detectEncoding(dataStream);
						
						ByteArrayInputStream bais = new ByteArrayInputStream(dataStream.toByteArray());
						InputSource is = new InputSource(new InputStreamReader(bais, encoding));
						xr.parse(is);
					}
					catch (SAXException e)
					{
						// Parse failures are only logged; the source goes on with whatever rssData
						// holds.
						e.printStackTrace();
					}
					catch (ParserConfigurationException e)
					{
						e.printStackTrace();
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else if( source.contentType.equals("JSON") )
				{
					rssData = new JSONParserKanal5Play(dataStream).getData();
				}
				else if( source.contentType.equals("OpenContent") )
				{
					Log.d(tag, "Got opencontent data!");
					// The OpenContent parser gets the global login URL, a zero-based position
					// (source.position - 1) and the source limit.
					rssData = new JSONParserOpenContent(dataStream, ((ApplicationMediaGuru)getContext().getApplicationContext()).GetConf().global.loginURL, source.position-1, source.limit).getData();
					//Spice up the beatiful feed with some serious ass image
					for( SaxParserRSSData RSSItem : rssData )
					{
						if(!RSSItem.sImageUrl.equals("")) //When there's image url in the JSON lets spice this ass news up
						{
							// Items with an image URL get an img tag in front of their content.
							RSSItem.sContent = "<img src=\"" + RSSItem.sImageUrl + "\"/>" + RSSItem.sContent;
						}
					}
				}
	
				Log.d(tag, "RSS parsing finished in " + (System.currentTimeMillis() - startTime) + " ms.");

				Log.d(tag, "rssData.size(): " + rssData.size() + ".");
				// A positive limit truncates from the tail: limit 10 with 25 items removes the
				// last 15. A limit of 0 or less keeps everything.
				if (source.limit > 0)
				{
					if (rssData.size() > source.limit)
					{
						rssData.subList(source.limit, rssData.size()).clear();
					}
				}
				iTotalItems += rssData.size();
				for (int i=0; i<rssData.size(); i++)
				{
					//Check if empty, set default
					if (source.styleCSSURL.equals(""))
					{
						Log.v(tag, "Get css. No css in xml, getting the default css.");
						rssData.get(i).sCssData = CssCache.GetDefaultCss();
					}
					//Open content uses a fixed css
					else if(source.contentType != null && source.contentType.equals("OpenContent"))
					{
						Log.v(tag, "Get css. Open content. Using the fixed news css to avoid ugly-ass news lists.");
						rssData.get(i).sCssData = CssCache.GetCachedCSS("http://styles.example/iphone/news/styles/NPReaderV1_2TV_RSS.css");
					}
					//Good to go, get the CSS from the file
					else
					{
						Log.v(tag, "Get css. Getting the css from source/xml.");
						rssData.get(i).sCssData = CssCache.GetCachedCSS(source.styleCSSURL);
					}
				}
				SaxParserRSSData[] x = new SaxParserRSSData[rssData.size()];
				// One batch per source, so items appear source by source while later sources are
				// still downloading.
				publishProgress((SaxParserRSSData[])rssData.toArray(x));
			}
			
			return 0;
		}
	
		/**
		 * Clearing the task reference lets the next base page load start a new download;
		 * advertisements are fetched only after the whole feed run ends.
		 */
		protected void onPostExecute(Integer result) 
		{
			Log.d(tag, "DownloadRSSTask.onPostExecute1");
			mMyAsyncTask = null;
			m_Progress.dismiss();
			downloadAdsRunnable();
		};
	
		@Override
		protected void onPreExecute() 
		{
			Log.d(tag, "DownloadRSSTask.onPreExecute");
			
			m_Progress = ProgressDialog.show(m_context, null, ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Loading") + "...");
		};
	
		@Override
		protected void onCancelled() 
		{ 
			mMyAsyncTask = null;
			m_Progress.dismiss();
			super.onCancelled(); 
		};
		
		/**
		 * The dialog goes away as soon as the first batch arrives, and later dismiss calls find it
		 * already closed; each item is wrapped as an Article and placed in order by the adapter.
		 */
		@Override
		protected void onProgressUpdate(SaxParserRSSData... progress) 
		{
			m_Progress.dismiss();
			for(SaxParserRSSData item : progress)
			{
				WidgetRSSItemHolder itemHolder = new WidgetRSSItemHolder(ItemType.Article);
				itemHolder.SetArticleData(item);
				Log.v(tag, "progress. item.title: " + item.sTitle);
				m_RSSItems.add(itemHolder);
			}
		};
	}
	/**
	 * Downloads a PDF into a "pdf" folder on external storage and opens it with a PDF viewer, all
	 * from the background thread.
	 */
	class RetreivePdfTask extends AsyncTask<String, Void, Void> 
	{
	    @Override
	    protected void onPreExecute() 
	    {
	    }
	
	    @Override
	    protected Void doInBackground(String... urls) 
	    {
	        try
	        {
	        	Log.d(tag, "RetreiveFeedTask.doInBackground: " + urls[0]);
	            // extract the filename from the url
	    		String fileNameToDownload = getFileName(urls[0]);
	    		fileNameToDownload = fileNameToDownload+".pdf";
    			fileNameToDownload = fileNameToDownload.replace("%20", " ");
	    		
    			// store the file in a "pdf" folder on the external storage
    			String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    			File folder = new File(extStorageDirectory, "pdf");
    			// mkdir returns false when the folder already exists; the result is not checked.
    			folder.mkdir();

    			File file = new File(folder, fileNameToDownload);
    			try {
    				file.createNewFile();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
	            FileOutputStream f = new FileOutputStream(file);
	            URL u = new URL(urls[0]);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
	            // The login in the address goes with this request alone
	            if (u.getUserInfo() != null)
	            {
	            	Log.d(tag, "auth data present in url");
	            	myData = u.getUserInfo().toString();
	            	// NO_WRAP keeps the Base64 value on one line, as an HTTP header value
	            	// requires.
	            	c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(myData.getBytes(), Base64.NO_WRAP));
	            }

				InputStream in = c.getInputStream();

	            byte[] buffer = new byte[1024];
	            int len1 = 0;
	            // Copies the response body into the file 1 KB at a time until read returns -1.
	            while ((len1 = in.read(buffer)) > 0) {
	                f.write(buffer, 0, len1);
	            }
	            f.close();
	            in.close();
	            // open the downloaded PDF file
	            showPdf(fileNameToDownload);
	        }
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }
	        return null;
	    }

		protected void onPostExecute() 
		{
			Log.d(tag, "RetreiveFeedTask.onPostExecute");
	    }    
	}
	public String getFileName(String url){
		// extract file name from URL
		int slashIndex = url.lastIndexOf("/");
		int qIndex = url.lastIndexOf("?");
		String fileName;
		if (qIndex > slashIndex)
			fileName = url.substring(slashIndex + 1, qIndex);
		else
			fileName = url.substring(slashIndex + 1);

		if (fileName.contains(".")) 
		{
			fileName = fileName.substring(0, fileName.lastIndexOf("."));
		}
		return fileName;
	}

	/**
	 * The file is expected where RetreivePdfTask saved it; when no PDF viewer is found this is
	 * only logged, and the intent is started anyway.
	 */
	public void showPdf(final String fileName) {

		File file = new File(Environment.getExternalStorageDirectory()+"/pdf/"+fileName);

		//check if any pdf reader exists
		PackageManager packageManager = m_context.getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		testIntent.setType("application/pdf");
		List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if(list.size()==0)    Log.d(tag, "No activites to open for PDF");

		//open file
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW); 
		Uri pdfUri = Uri.fromFile(file);
		intent.setDataAndType(pdfUri, "application/pdf");

		//start new intent
		m_context.startActivity(intent);
	}
	/**
	 * Static, so the handler set here applies to every instance.
	 */
	public static void SetOnLinkListener(WidgetHTML4.LinkClicked lc) 
	{
		Log.d(tag, "SetOnLinkListener: lc: " + lc);
		myLinkClickHandler = lc;
	}
	private class RSSItemClickListener implements ItemClickInterface
	{
		/**
		 * Article ordinal of the open article, its neighbours and the article total, refreshed by
		 * UpdatePosition and read by the navigation override.
		 */
		int iCurrentIndex = -1;
		int iMax = 0;
		SaxParserRSSData oNext = null;
		SaxParserRSSData oPrev = null;
		SaxParserRSSData oCurrent = null;
		/**
		 * Index is an article ordinal, not a list position; at the last article oNext is null, so
		 * Has(1) reports no next article.
		 */
		private void UpdatePosition(int Index)
		{
			oCurrent = m_RSSItems.getArticleAtIndex(Index);	
			oNext = m_RSSItems.getArticleAtIndex(Index + 1);
			oPrev = m_RSSItems.getArticleAtIndex(Index - 1);
			iMax = m_RSSItems.getArticleCount();
			iCurrentIndex = Index;
		}
		@Override
		public void OnItemClicked(int Index) 
		{
			// Index is a list position from the page; taps on headers or advertisements do
			// nothing.
			WidgetRSSItemHolder item = m_RSSItems.getItem( Index );
			if( item!=null && item.type==ItemType.Article )
			{
				
				Log.d(tag, " at index " + Index + " Item Clicked : " + m_RSSItems.getItem(Index).mData.sTitle);
			  
				SaxParserRSSData Data = m_RSSItems.getItem(Index).mData;
	
				//Open the link in a new Widget
				Log.d(tag, "Data.sLink: " + Data.sLink);
				UpdatePosition(m_RSSItems.getArticleIndexForPosition(Index));
	
				Log.d(tag, "CSS url is " + m_ArticleCSSURL);
				String url = "";
				if (Data.sLink.startsWith("cmd://show_article("))
				{
					url = Data.sLink.substring("cmd://show_article(".length(), Data.sLink.length()-1);
					Log.d(tag, "url after substring: "+url);
				}
				//Checks whether the RSS points to a PDF or not
				if(url.endsWith(".pdf")){
					//Downloads PDF data
					RetreivePdfTask r = new RetreivePdfTask();
					r.execute(url);
					return;
				}
				//Create the details page
				m_ArticleWidget.oView = new WidgetHTML4(getContext(), Data, m_ArticleCSSURL, false, "");
				m_ArticleView = (WidgetHTML4)m_ArticleWidget.oView;
				//When the back or forward button is pressed we use a object for the navigation
				m_ArticleWidget.navOverride = new SaxParserConfigData.Page.Widget.NavigationOverride() 
				{
					@Override
					public SaxParserConfigData.Page.Widget Get(int iDirection) 
					{
						m_ArticleView = new WidgetHTML4(getContext(), iDirection>0 ? oNext : oPrev, m_ArticleCSSURL, m_bArticleWebContent, ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Pull-down-to-update"), m_conf);
						m_ArticleWidget.oView = m_ArticleView;
						//Update the current index when back or forward is pressed
						UpdatePosition( iCurrentIndex + iDirection );
						Log.d(tag, "onItemClicked. iDirection: " + iDirection);
						return (SaxParserConfigData.Page.Widget)m_ArticleWidget;
					}
					@Override
					public Boolean Has(int iDirection) 
					{
						return ( iDirection>0 ? oNext : oPrev ) != null ? true:false; //Represents Back or forward (-1 or 1)
					}
					@Override
					public String Title() 
					{
						// One-based position over the total: ordinal 2 of 5 articles gives "3 av
						// 5".
						return Integer.toString( iCurrentIndex + 1 ) + " av " +  Integer.toString( iMax );
					}
					@Override
					public SaxParserConfigData.Page.Widget.WidgetStackMode GetStackMode(int iDirection) 
					{
						return SaxParserConfigData.Page.Widget.WidgetStackMode.Replace;
					}
					@Override
					public SaxParserConfigData.Page.Widget.WidgetTransition GetTransition(int iDirection) 
					{
						return iDirection>0 ? SaxParserConfigData.Page.Widget.WidgetTransition.SwipeLeft : SaxParserConfigData.Page.Widget.WidgetTransition.SwipeRight;
					}
				};
				//Launch depending on type
				if (Data.type == SaxParserRSSData.Type.Video)
				{
					Intent mit = new Intent(getContext(), ActivityVideo.class);
					Bundle params = new Bundle();
					params.putString("URL", Data.sVideoUrl);
					mit.putExtras(params);
					getContext().startActivity(mit);
				}  
				else if (Data.sLink.startsWith("cmd://show_newslist&"))
				{
					Log.v(tag, "m_conf: " + m_conf);
					String link = Data.sLink.replace("cmd://show_newslist&","");  
					Log.v(tag, "new link after replace: " + link);
					link = link.replace(" ", "%20");
					link = link.replace("&amp;", "&"); //So that the html is encoded correctly
					link = link.replace("amp;", ""); //So that the html is encoded correctly
					Log.v(tag, "myLinkClickHandler: " + myLinkClickHandler);
					myLinkClickHandler = m_ArticleView.getMyLinkClickHandler();
					if (myLinkClickHandler != null)
					{
						Log.d(tag, "myLinkClickHandler is initialized, executing myLinkClickHandler.OnLink");
						myLinkClickHandler.OnLink(link, m_conf);
					} 
					else
					{
						Log.d(tag,"Can't run OnLink, myLinkClickHandler was null!");
					}
				}
				else if (Data.sLink.startsWith("cmd://show_article("))
				{
					Log.v(tag, "m_conf: " + m_conf);
					// Removes the prefix and the closing parenthesis, then encodes spaces; PDF
					// links never get here because they returned earlier.
					String link = Data.sLink.replace("cmd://show_article(","");  
					Log.v(tag, "new link after replace: " + link);
					// remove extra trailing ")" at the end
					link = link.substring(0, link.length() - 1);
					Log.v(tag, "myLinkClickHandler: " + myLinkClickHandler);
					myLinkClickHandler = m_ArticleView.getMyLinkClickHandler();
					link = link.replace(" ", "%20");
					link = link.replace("&amp;", "&"); //So that the html is encoded correctly
					if (myLinkClickHandler != null)
					{
						Log.d(tag, "myLinkClickHandler is initialized, executing myLinkClickHandler.OnLink");
						myLinkClickHandler.OnLink(link, m_conf);
					} 
					else
					{
						Log.d(tag,"Can't run OnLink, myLinkClickHandler was null!");
					}
				}
				else if (!Data.sLink.contains("cmd://show_article&"))
				{
					Log.d(tag, "Data.sLink: " + Data.sLink);
						m_ArticleWidget.contextButtonOverride = new SaxParserConfigData.Page.Widget.ContextOverride()
						{
							@Override
							public void OnClick() 
							{
								m_bArticleWebContent = !m_bArticleWebContent;
								m_ArticleView.myWebView.clearView();
								if (m_bArticleWebContent)
								{
									m_ArticleView.myWebView.getSettings().setLoadWithOverviewMode(true);
									m_ArticleView.myWebView.getSettings().setUseWideViewPort(true);
									m_ArticleView.myWebView.loadUrl(oCurrent.sLink);
								} 
								else
								{
									m_ArticleView.myWebView.getSettings().setLoadWithOverviewMode(false);
									m_ArticleView.myWebView.getSettings().setUseWideViewPort(false);
									m_ArticleView.InitRssArticle(oCurrent, m_ArticleCSSURL);
								}
							}

							@Override
							public Boolean IsEnabled()
							{
								return true;
							}
					
							@Override
							public Bitmap GetIcon() 
							{
								return m_bArticleWebContent ? BitmapFactory.decodeResource(getResources(), R.drawable.btn_context_up) : BitmapFactory.decodeResource(getResources(), R.drawable.web);
							}
						};
				
					swi.SetupWidget(m_ArticleWidget, SaxParserConfigData.Page.Widget.WidgetStackMode.Push, SaxParserConfigData.Page.Widget.WidgetTransition.SwipeLeft);
				}
				else
				{   
					Log.d(tag, "Data.sLink: " + Data.sLink);
					int indexOfCmd = Data.sLink.indexOf("cmd://show_article&");
					indexOfCmd += "cmd://show_article&".length();
					int indexOfLast = Data.sLink.length();
					String link = Data.sLink.substring(indexOfCmd, indexOfLast); 
					Log.d(tag, "Link from show_article: " + link);
					if(m_conf==null){Log.d(tag, "m_conf was null!");}else{Log.d(tag, "m_conf wasn't null!");}
					if(myLinkClickHandler==null){Log.d(tag, "click handler was null");}
					else {Log.d(tag, "Click handler wasn't null");}
					Log.v(tag, "myLinkClickHandler: " + myLinkClickHandler);
					myLinkClickHandler = m_ArticleView.getMyLinkClickHandler();
					if (myLinkClickHandler != null)
					{
						Log.d(tag, "myLinkClickHandler is initialized, executing myLinkClickHandler.OnLink");
						myLinkClickHandler.OnLink(link, m_conf);
					} 
					else
					{
						Log.d(tag,"Can't run OnLink, myLinkClickHandler was null!");
					}
				}
			}
		}
	}
	
	/**
	 * Receives list positions from the page's ItemClicked calls.
	 */
	public interface ItemClickInterface
	{
		void OnItemClicked(int Index);
	}
	
}
