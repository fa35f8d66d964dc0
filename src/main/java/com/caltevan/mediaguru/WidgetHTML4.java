package com.caltevan.mediaguru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltevan.mediaguru.SAX.JSONParserOpenContent;
import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserRSSData;
import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import se.lindab.taksystem2.R;

public class WidgetHTML4 extends PullToRefreshWebView {
	static final String tag = "WidgetHTML4";
	String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
	/**
	 * Created only by RetreivePdfTask.onPreExecute, when the widget has no progressImage, and
	 * dismissed in that task's finally block.
	 */
	ProgressDialog m_Progress = null;
    ReadWebPageAsyncTask mMyAsyncTask = null;
	/*
	 * Callback interface for link clicked handling. If the link navigated to is
	 * of value "ahttp://", the corresponding function is called with the
	 * protocol stripped. Return true if the event is processed.
	 */
	public interface LinkClicked {
		/**
		 * A true result tells shouldOverrideUrlLoading that the link was consumed, so it marks the
		 * view as at home and keeps the WebView from navigating; m_conf is passed along and may be
		 * null.
		 */
		boolean OnLink(String sURL, SaxParserConfigData.Page.Widget conf);
	}

	WebView myWebView;
	/**
	 * Static, so every instance in the process shares one handler and the most recent
	 * SetOnLinkListener call replaces the previous one.
	 */
	static LinkClicked myLinkClickHandler = null;
	boolean zoomHasBeenAdjusted;
	String parsedURL;
	String myData;
	/**
	 * One client per widget; doInBackground replaces its cookie store before a fetch whenever the
	 * WebView has cookies for the URL, so cookies from an earlier fetch are not kept.
	 */
	DefaultHttpClient client = Util.getDefaultHttpClient();
	/**
	 * Set by onPageStarted to the latest started URL that differs from the widget's first source
	 * URL.
	 */
	String oldURL;
	Context m_Context;
	/**
	 * Set true at the end of InitWebContent and false by sleepThenSetBools; onAttachedToWindow
	 * runs its forceReload read only while this is false.
	 */
	boolean reloadCompleted;
	boolean shouldReadWebPageAsync;
	List<String> urlList;
    /**
     * Assigned only by the widget-config constructor, which must do so before
     * setBoolsForWidgetHTML4 because that method calls setPullToRefreshEnabled on it.
     */
    PullToRefreshWebView refreshView;
    Dialog dialog;
    boolean pullDownToReload;
    /**
     * When false, the touch listener set on the WebView by the widget-config constructor consumes
     * ACTION_MOVE, so the page cannot be dragged.
     */
    boolean scrollable;
    boolean asyncDone;
    /**
     * True when the config's forceReload is "yes" (any case); onAttachedToWindow then reads the
     * source again even if the WebView already shows it.
     */
    boolean forceReload;
    public int iArticleIndex = -1;

	/**
	 * Installed only by the widget-config constructor, so widget is set whenever it fires. It
	 * starts a new read of the first source URL and calls onRefreshComplete at once, so the header
	 * retracts before the page has arrived.
	 */
	private final PullToRefreshBase.OnRefreshListener defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener() {

        @Override
        public void onRefresh() {
            ReadWebPageAsyncTask mMyAsyncTask = new ReadWebPageAsyncTask();
            myWebView.getSettings().setJavaScriptEnabled(true);
            mMyAsyncTask.execute(widget.sources.getFirst().contentURL);
            onRefreshComplete();                 
        }
    };
    
	public boolean isShouldReadWebPageAsync() {
		return shouldReadWebPageAsync;
	}

	public void setShouldReadWebPageAsync(boolean shouldReadWebPageAsync) {
		this.shouldReadWebPageAsync = shouldReadWebPageAsync;
	}

	/**
	 * Turns a Cookie header into a cookie store for the given domain. Example: "sid=abc; lang=en"
	 * gives cookies "sid"="abc" and " lang"="en"; parts are not trimmed, so the leading space
	 * stays in the name. A part without "=" becomes a cookie with a null value, and a value that
	 * itself contains "=" splits into more than two pieces and is also stored with a null value.
	 */
	public static BasicCookieStore getCookieStore(String cookies, String domain) {
		String[] cookieValues = cookies.split(";");
		BasicCookieStore cs = new BasicCookieStore();
		for (int i = 0; i < cookieValues.length; i++) {
			String[] split = cookieValues[i].split("=");
			BasicClientCookie c;
			if (split.length == 2) {
				c = new BasicClientCookie(split[0], split[1]);
			} else {
				c = new BasicClientCookie(split[0], null);
			}

			c.setDomain(domain);
			cs.addCookie(c);
		}

		return cs;
	}

	/**
	 * Evaluates all the commands found in htmlString
	 * @param htmlString
	 * @return command evaluated string
	 */
	@Deprecated
	public String parseCmdsInHTML(String htmlString) {
		String retString = htmlString;
		
		// The whole text goes through ApplyCommandsStatic first; the specific {cmd:...} forms
		// handled below are matched only in what that pass returns.
		retString = CommandHandler.ApplyCommandsStatic(m_Context, new String[] { retString }, null)[0];
    	
		if (this.widget != null && this.widget.destinations != null && this.widget.destinations.size() > 0)
			retString = retString.replaceAll("<a(.*?)href=\"http://", "<a$1href=\"mghttp://");

		
		// Now parse all htmlString elements
		
		
		if (retString.indexOf("{cmd:get_value(npr://") != -1) {
			int pos;
			pos = retString.indexOf("{cmd:get_value(npr://");
			String cmd1 = retString.substring(pos);
			int pos2 = cmd1.indexOf("(npr://");
			int pos3 = cmd1.indexOf(")");
			String cmd2 = cmd1.substring(0, pos3 + 2);
			String path = cmd1.substring(pos2 + 7, pos3);
			String[] pathComponents = path.split("/");
			String page = pathComponents[0];
			String widget = pathComponents[1];
			// The scope is the fourth path part or the last one if there are fewer: "p/w/a/b/c"
			// gives "b", while "p/w/v" gives "v" and the key "p_w_v".
			String scopeVariable = pathComponents[Math.min(3, pathComponents.length - 1)];
			String field = page + "_" + widget + "_" + scopeVariable;
			// The "form" scope reads FormCache by the full path; any other scope looks up a stored
			// content row by the page_widget_scope key, and a missing row removes the token.
			if (scopeVariable.equals("form")) {
				String source = FormCache.getInstance().GetValue(path);
				retString = retString.replace(cmd2, source);
			} else {
				En_contentsManager myManager = new En_contentsManager(m_Context);
				En_Content myContent = myManager.getRow(field);
				if (myContent != null) {
					String source = myContent.getBody();
					retString = retString.replace(cmd2, source);
				} else {
					retString = retString.replace(cmd2, "");
				}
				myManager.close();
			}
		}

		// Handles the two-argument form; the second argument is the row key, so
		// "{cmd:get_value(x,p_w_v)}" is replaced by the body of row "p_w_v", or removed when there
		// is none. The matcher scans the text from before the loop, and each match is replaced in
		// the updated string.
		if (retString.indexOf("{cmd:get_value") != -1) {
			En_contentsManager myManager = new En_contentsManager(m_Context);
			Pattern p = Pattern.compile("\\{cmd:get_value\\((.*?),(.*?)\\)\\}");
			Matcher m = p.matcher(retString);
			while (m.find()) {
				// replace group 0 with data returned by command in group 2
				En_Content myContent = myManager.getRow(m.group(2));
				if (myContent != null) {
					String source = myContent.getBody();
					retString = retString.replace(m.group(0), source);
				} else {
					retString = retString.replace(m.group(0), "");
				}
			}
			myManager.close();
		}

		// The text from the command onward is split on commas: the first piece from "http" on is
		// the reference URL, and the third piece is the row template. Commas inside the template
		// split it further, so only its part up to the first comma is used.
		if (retString.indexOf("{cmd:getTableAsHTML") != -1) {

			int pos = 0;
			pos = retString.indexOf("{cmd:getTableAsHTML");
			String cmd = retString.substring(pos);
			String[] pathComponents = cmd.split(",");
			String param1 = pathComponents[0];
			String s = pathComponents[1];
			String param3 = pathComponents[2];
			pos = param1.indexOf("http");
			param1 = param1.substring(pos); 
			pos = param3.indexOf("</body>");
			// The template is cut from its second character to two characters before "</body>",
			// which drops one leading character and the two characters that close the command.
			param3 = param3.substring(1,pos - 2);
			
			En_contentsManager myManager = new En_contentsManager(m_Context);
			ArrayList<En_Content> myContents = new ArrayList<En_Content>();
			ArrayList<String> ExtIDList = myManager.getListOfIdsFromRefUrl(param1);
			String valueString = "";
			// For each external id the template is appended once and every "{Title}" placeholder
			// is filled with that row's body. Example: template "<tr><td>{Name}</td></tr>" and a
			// row titled Name with body "Oak" give "<tr><td>Oak</td></tr>".
			for (String iterator : ExtIDList) {
				valueString = valueString + param3;
				myContents = myManager.getRowsWithExtId(iterator);
				for (En_Content en_content2 : myContents) {
					String fieldName = "{" + en_content2.getTitle() + "}";
					valueString = valueString.replace(fieldName, en_content2.getBody());
				}
			}
			// The generated rows replace the entire document, so any text before or after the
			// command is discarded.
			retString = valueString;
			
			// substring(0, idx - 1) drops the last ")", the character just before it and
			// everything after it.
			if ( (retString.lastIndexOf(")") != -1)) {
			retString = retString.substring(0, retString.lastIndexOf(")") - 1);
			}
					
			myManager.close();

		}
		
		// Replace input type="camera" 
		if (retString.indexOf("input type=\"camera\"") != -1)
		{
			retString =  inputTypeCamera(retString);
		}
		
		return retString;
	}
	
	/**
	 * This method replaces the first <input type="camera".../> tag (and identical copies of it) with a
	 * camera link followed by a hidden attachment input
	 * @param str
	 * @return updated htmlString
	 * */
	private String inputTypeCamera(String str)
	{	
		// Only the first camera input is located; a document without the exact text "<input
		// type=\"camera\"" makes start -1 and the substring call throws.
		int start = str.indexOf("<input type=\"camera\"");
		String temp = str.substring(start,str.length());		
		// The tag is taken to end at the first "/>" unless "</input>" appears within 40 characters
		// of the name="attachment" attribute (or of the tag start when that attribute is absent),
		// in which case it ends after the first "</input>".
		int end = Math.max(temp.indexOf("name=\"attachment\""), 0);
		if ( !temp.substring(end,Math.min(end+40, temp.length())).contains("</input>"))
			end = temp.indexOf("/>")+2;
		else
			end = temp.indexOf("</input>") + 8;	
		String strToReplace = temp.substring(0,end);
		String name="attachment"; 
		String value="loadImage";
		String cameraBtnPath="\"file:///android_asset/camerabutton.png\"";
		String firstString = "<a href=\"npr://camera//pickimage\">";
		String secondString =  "<img src="+cameraBtnPath+" /></a><input type=\"hidden\" name="+"\""+name+"\""+" value=\""+value+"\"/></input>";
		System.out.println("firstString&secondString \n: "+firstString+secondString);
		str = str.replace(strToReplace, firstString+secondString);		
		return str;				
	}

	/**
	 * Sets the link clicked listener for receiving i.e. ahttp:// links. Only
	 * one is supported for the moment.
	 * 
	 * @param lc
	 */
	public static void SetOnLinkListener(LinkClicked lc) {
		myLinkClickHandler = lc;
	}
	
	public LinkClicked getMyLinkClickHandler() {
		return myLinkClickHandler;
	}

	void SetAuthHandler() {
		// Installs a client that only forwards HTTP auth to m_wvc. InitWebContent and
		// InitRssArticle later install m_wvc itself; constructors that call neither keep this
		// forwarder, so their links get none of m_wvc's scheme handling.
		myWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {

			    m_wvc.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		});
	}

	/**
	 * The webview callback
	 */
	WebChromeClient m_wcc = new WebChromeClient() {
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			return super.onJsAlert(view, url, message, result);
		}

		// Grants geolocation to every origin without retaining the decision, so the prompt
		// callback runs again on the next request.
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			callback.invoke(origin, true, false);
		}
	};

	WebViewClient m_wvc = new WebViewClient() {
		public void clearCookies(String domain) {
			CookieSyncManager.createInstance(m_Context);
			final CookieManager cookieManager = CookieManager.getInstance();
			
			String[] cookies = cookieManager.getCookie(domain).split(";");

			for (int i = 0; i < cookies.length; i++) {
				String[] cookieparts = cookies[i].split("=");
 
				if (cookieparts.length == 2) {
					cookieManager.setCookie(domain, cookieparts[0].trim() + "=" + cookieparts[1] + ";");
				} else {
					cookieManager.setCookie(domain, cookieparts[0].trim() + "=" + ";");
				}
			}
			CookieSyncManager.getInstance().sync();
		}

		// Does nothing without m_conf. With formCache on, each started URL is handed to FormCache;
		// otherwise any URL other than the first source's contentURL is stored in oldURL and
		// reported to the link handler, whose result is ignored here.
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			String cookies = CookieManager.getInstance().getCookie(url);

			myWebView.getSettings().setJavaScriptEnabled(true);

			
			if (m_conf != null) {
				if (m_conf.formCache) {
						FormCache.getInstance().SetValueFromURL(m_conf, url);
				}
				else
				// Any page other than the widget's own source counts as a page change
				if (m_conf.formCache == false) {
					if (!url.equals(m_conf.sources.get(0).contentURL))
						// Call the page change handler
					{
						oldURL = url;
						if (myLinkClickHandler != null)
							myLinkClickHandler.OnLink(url, m_conf);
					}
				}
			}
		}

		// Flushes the WebView cookies through CookieSyncManager once a page finishes.
		public void onPageFinished(WebView view, String url) {
			client.getCookieStore().getCookies();

			String cookies = CookieManager.getInstance().getCookie(url);

			myWebView.getSettings().setJavaScriptEnabled(true);

			CookieSyncManager.getInstance().sync();
			Log.v(tag, "GenCard.onPageStarted.url finished: " + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any intercepted link leaves home first, which enables the context button until the
			// handler consumes a link or the button is pressed.
			m_bAtHome = false;
			String cookies = CookieManager.getInstance().getCookie(url);

			myWebView.getSettings().setJavaScriptEnabled(true);
			boolean changedTheURL = false;
			// Translate mghttp:// to http://
			if (url.startsWith("mghttp://")) {
				url = url.substring(2);
				changedTheURL = true;
			}

			if (url.startsWith("ahttp://")) {
				url = url.substring(1);
				changedTheURL = true;
			}

			// Should the link be handled by the system browser? Then just send
			// an intent to open it.
			if (url.startsWith("brwsr://")) {
				Uri uri = Uri.parse(url.replace("brwsr://", "").replace("http//", "http://"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				m_Context.startActivity(intent);
				return true;
			} if (url.endsWith(".pdf")) {
				RetreivePdfTask lTask = new RetreivePdfTask( );
				lTask.execute(url);
				return true;
			} else {
				shouldReadWebPageAsync = true;
				// The link handler gets the first chance; when it consumes a link that contains a
				// command, the command-applied URL is still read and loaded into this view.
				if (myLinkClickHandler != null && myLinkClickHandler.OnLink(url, m_conf)) {
					m_bAtHome = true;
					if (url.contains("{cmd:")) {
						ReadWebPageAsyncTask readWebPageAsyncTask = new ReadWebPageAsyncTask();
						String[] result = CommandHandler.ApplyCommandsStatic(m_Context, new String[] { url }, null);
						readWebPageAsyncTask.execute(result);
					}
					return true;
				} else
				// Check if a command needs to be performed
				if (url.contains("{cmd:")) {
					ReadWebPageAsyncTask readWebPageAsyncTask = new ReadWebPageAsyncTask();
					String[] result2 = CommandHandler.ApplyCommandsStatic(m_Context, new String[] { url }, null);
					readWebPageAsyncTask.execute(result2);				
					
					
					return true;
				} else
				// ahttp. Forward to the function
				if (changedTheURL) {
					if (myLinkClickHandler != null) {
						myLinkClickHandler.OnLink(url, m_conf);
						return true;
					} else {
						myWebView.loadUrl(url);
						return true;
					}
				}
			}

			// Only plain links that no handler consumed and that contain no command reach this
			// point, and the WebView then navigates to them itself.
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		// Credentials come from the global config and are offered only to hosts it reports as
		// login hosts; every other auth request is cancelled.
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			SaxParserConfigData.Global g = ((ApplicationMediaGuru) getContext().getApplicationContext()).GetConf().global;
			if (g.IsLoginHost(host))
				handler.proceed(g.loginUser, g.loginPassword);
			else
				handler.cancel();
		}
	};

	/**
	 * Config seen by the page callbacks; set by InitWebContent or by the RSS constructor that
	 * takes a configuration, and null otherwise.
	 */
	private SaxParserConfigData.Page.Widget m_conf = null;
    SaxParserConfigData.Page.Widget widget;

	// Tracks whether the user is at the home page; the context button is
	// enabled while this is false.
	private Boolean m_bAtHome = true;
	
	/**
	 * Inflation constructor: prepares only the WebView and starts no load. m_Context, widget and
	 * the web clients are left unset here.
	 */
	public WidgetHTML4(Context context, AttributeSet attrs) {
		super(context, attrs);
	    CookieSyncManager.createInstance(context);
	    CookieSyncManager.getInstance().startSync();
	    
      	myWebView = getRefreshableView();
		myWebView.setHorizontalScrollBarEnabled(false);
        
		myWebView.getSettings().setJavaScriptEnabled(true);
  
		urlList = new LinkedList<String>();

		oldURL = "";
	}

	/**
	 * Constructor for configured widgets. widget must be assigned before setBoolsForWidgetHTML4,
	 * adjustZoom and setUserAgent, since all three read it.
	 */
	public WidgetHTML4(final Context context, final SaxParserConfigData.Page.Widget con, String initialString) {
		super(context,initialString);

	    CookieSyncManager.createInstance(context);
	    CookieSyncManager.getInstance().startSync();
	    
        mHeaderLayout.mPullLabel = initialString;
        mHeaderLayout.mReleaseLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mHeaderLayout.mRefreshingLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Pull-down-to-update");
        mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mFooterLayout.mRefreshingLabel =((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        // Must come before setBoolsForWidgetHTML4, which enables or disables pull-to-refresh
        // through this reference.
        refreshView = this;

		myWebView = getRefreshableView();
        
		myWebView.setHorizontalScrollBarEnabled(false);
        
        this.setOnRefreshListener(defaultOnRefreshListener);

		myWebView.getSettings().setJavaScriptEnabled(true);
         
		this.widget = con;
		
		urlList = new LinkedList<String>();

		oldURL = "";

        shouldReadWebPageAsync = true;
        asyncDone = false;

        setBoolsForWidgetHTML4(this.widget);
       
		adjustZoom();

		setUserAgent();

		SetAuthHandler();
		KeyboardFix(this.getRefreshableView());

		// Assigned before any read task starts, because ReadWebPageAsyncTask passes m_Context to
		// CommandHandler.
		m_Context = context;

		// HTML5 widgets get the web clients from InitWebContent (only with exactly one source) but
		// are read whenever at least one source exists; OpenContent widgets are built at once from
		// templates.
		if (con.type.equals("HTML5")) {

			InitWebContent(con);

            shouldReadWebPageAsync = true;
            asyncDone = false;
			
			if (this.widget != null)
				if (this.widget.sources.size() > 0) {
		            ReadWebPageAsyncTask mMyAsyncTask = new ReadWebPageAsyncTask();
					mMyAsyncTask.execute(this.widget.sources.getFirst().contentURL);
				}
		} else if (con.type.equals("OpenContent")) {
			InitOpenContent(context, con);
		}

		// Replaces the focus listener KeyboardFix just set on the same WebView, since a view holds
		// one OnTouchListener. It returns true only for moves when scrollable is false; other
		// events pass through.
		myWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE) && (scrollable == false) ? true : false;
			}
		});
		requestFocus(View.FOCUS_DOWN);
		// The focus-on-touch listener goes on the pull-to-refresh container itself and returns
		// false, so events still reach the WebView.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Construction to be used with RSS data
	 * @param con
	 * @param Data
	 * @param styleCSSURL
	 * @param bWebContent
	 */
	public WidgetHTML4(final Context con, SaxParserRSSData Data, String styleCSSURL, Boolean bWebContent, String initialString) {
		super(con,initialString);

	    CookieSyncManager.createInstance(con);
	    CookieSyncManager.getInstance().startSync();
	    
        mHeaderLayout.mPullLabel = initialString;
        mHeaderLayout.mReleaseLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mHeaderLayout.mRefreshingLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Pull-down-to-update");
        mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mFooterLayout.mRefreshingLabel =((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

		myWebView = getRefreshableView();

		myWebView.setHorizontalScrollBarEnabled(false);

		myWebView.getSettings().setJavaScriptEnabled(true);

		m_Context = con;

		SetAuthHandler();

		KeyboardFix(myWebView);

		urlList = new LinkedList<String>();

		if (!bWebContent) {
			InitRssArticle(Data, styleCSSURL);
		} else {
			
			adjustZoom();

			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				
		
			// Check if we need to download a pdf instead of viewing it inside webview.
			if (Data.sLink.endsWith(".pdf")) {
				RetreivePdfTask lTask = new RetreivePdfTask( );
				lTask.execute(Data.sLink);
			} else {
		        ReadWebPageAsyncTask mMyAsyncTask = new ReadWebPageAsyncTask(); 
		        mMyAsyncTask.execute(Data.sLink);
			}
		}

		requestFocus(View.FOCUS_DOWN);

		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Construction to be used with RSS data
	 * @param con
	 * @param Data
	 * @param styleCSSURL
	 * @param bWebContent
	 */
	public WidgetHTML4(final Context con, SaxParserRSSData Data, String styleCSSURL, Boolean bWebContent, String initialString, SaxParserConfigData.Page.Widget configuration) {
		super(con,initialString);

	    CookieSyncManager.createInstance(con);
	    CookieSyncManager.getInstance().startSync();
	    m_conf = configuration;

        mHeaderLayout.mPullLabel = initialString;
        mHeaderLayout.mReleaseLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mHeaderLayout.mRefreshingLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Pull-down-to-update");
        mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mFooterLayout.mRefreshingLabel =((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        
		myWebView = getRefreshableView();
		myWebView.setHorizontalScrollBarEnabled(false);
		myWebView.getSettings().setJavaScriptEnabled(true);
		m_Context = con;
		SetAuthHandler();
		KeyboardFix(myWebView);
		oldURL = "";
		urlList = new LinkedList<String>();

		if (!bWebContent) {
			InitRssArticle(Data, styleCSSURL);
		} else {
			
			adjustZoom();

			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			
			ReadWebPageAsyncTask readWebPageAsyncTask = new ReadWebPageAsyncTask();
			readWebPageAsyncTask.execute(Data.sLink);
	
		}

		requestFocus(View.FOCUS_DOWN);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Constructor that loads initialString as the page url
	 * 
	 * @param con
	 * @param initialString
	 */
	public WidgetHTML4(Context con, String initialString) {
		super(con,initialString);

	    CookieSyncManager.createInstance(con);
	    CookieSyncManager.getInstance().startSync();

        mHeaderLayout.mPullLabel = initialString;
        mHeaderLayout.mReleaseLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mHeaderLayout.mRefreshingLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Pull-down-to-update");
        mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mFooterLayout.mRefreshingLabel =((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

		m_Context = con;
		myWebView = getRefreshableView();
 		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		KeyboardFix(this.getRefreshableView());
		myWebView.clearCache(true);

        ReadWebPageAsyncTask mMyAsyncTask = new ReadWebPageAsyncTask();
        mMyAsyncTask.execute(initialString);
	}

	/**
	 * Constructor that only sets up the webview without loading anything
	 * 
	 * @param sLink
	 * @param con
	 */
	public WidgetHTML4(Context con, String sLink, String initialString) {
		super(con,initialString);

	    CookieSyncManager.createInstance(con);
	    CookieSyncManager.getInstance().startSync();
	    
        mHeaderLayout.mPullLabel = initialString;
        mHeaderLayout.mReleaseLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mHeaderLayout.mRefreshingLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Pull-down-to-update");
        mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mFooterLayout.mRefreshingLabel =((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

		myWebView = getRefreshableView();

		myWebView.setHorizontalScrollBarEnabled(false);

		SetAuthHandler();

		urlList = new LinkedList<String>();

		KeyboardFix(myWebView);

		oldURL = "";
		
		adjustZoom();
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.getSettings().setJavaScriptEnabled(true);

	}

	/**
	 * Installs the clients through InitWebContent when the config has one source, then reads sLink
	 * instead of the configured source URL.
	 */
	public WidgetHTML4(Context con, String sLink, String initialString, SaxParserConfigData.Page.Widget widgetConf) {
		super(con,initialString);

	    CookieSyncManager.createInstance(con);
	    CookieSyncManager.getInstance().startSync();

        mHeaderLayout.mPullLabel = initialString;
        mHeaderLayout.mReleaseLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mHeaderLayout.mRefreshingLabel =  ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

        mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Pull-down-to-update");
        mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Release-to-update");
        mFooterLayout.mRefreshingLabel =((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading");

		m_Context = con;
		widget = widgetConf;
		myWebView = getRefreshableView();
		InitWebContent(widgetConf);
		
 		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		KeyboardFix(this.getRefreshableView());
		myWebView.clearCache(true);
		
        ReadWebPageAsyncTask mMyAsyncTask2 = new ReadWebPageAsyncTask();
        mMyAsyncTask2.execute(sLink);

	}

	/**
	 * This asynchronous task reads the url into a string, applies the commands
	 * in it and loads the result into the webview with loadDataWithBaseURL.
	 */
	class ReadWebPageAsyncTask extends AsyncTask<String, Void, String> {
		String parsedResult;
		String url;

		@Override
		protected void onPreExecute() {
			myWebView.getSettings().setAppCacheEnabled(true);
			myWebView.getSettings().setDatabaseEnabled(true);
			myWebView.getSettings().setDomStorageEnabled(true);
			myWebView.getSettings().setGeolocationEnabled(true);
			myWebView.getSettings().setJavaScriptEnabled(true);
	        myWebView.getSettings().setGeolocationEnabled(true);			
		}

		@Override
		protected String doInBackground(String... urls) {
			String response = "";
			CookieSyncManager.getInstance().sync();
			url = urls[0];
			
			// Only urls[0] is used; commands in the URL are applied before the request is built.
			url = CommandHandler.ApplyCommandsStatic(m_Context, new String[] { url }, null)[0];

			Log.v(tag, "Started reading webPage ASYNC: " + url);

			// Only the request URL is trimmed; the url field keeps any surrounding spaces for use
			// as the base URL.
			HttpGet httpGet = new HttpGet(url.trim());
			try {
				
				String domain =  Util.getDomainName(url);
				String cookies = CookieManager.getInstance().getCookie(url);
				
				// Copies the WebView's cookies for this URL onto the shared client so the fetch
				// carries the same session; with no cookies the client's previous store stays in
				// place.
				if (cookies!=null) {
	                BasicCookieStore lCS = getCookieStore(cookies, domain);
	                HttpContext localContext = new BasicHttpContext();
	                client.setCookieStore(lCS);
	                localContext.setAttribute(ClientContext.COOKIE_STORE, lCS);
				}

                // The body is read whatever the status code, so error pages are loaded like any
                // other page. The reader uses the platform default charset, and each line ends in
                // "\n".
                HttpResponse execute = client.execute(httpGet);

				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					response += s + "\n";
				}

			} catch (Exception e) {
				// Any failure is only printed, and whatever was read so far (possibly "") is
				// passed to onPostExecute and loaded.
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v(tag,"ReadWebPageAsyncTask is done reading.");
			CookieSyncManager.getInstance().sync();
			CommandHandler cmd = new CommandHandler();
			cmd.m_Callback = new CommandHandler.CallbackInterface() {

				@Override
				public void CommandFinished(String[] Results, Object extra) {
					// The command callback's first result goes through parseCmdsInHTML before
					// loading, so the static commands run again and the npr, table and camera
					// forms are expanded.
					parsedResult = Results[0];
					parsedResult = parseCmdsInHTML(parsedResult);
					URL urls;
					String protocol = "";
					try {
						urls = new URL(url);
						protocol = urls.getProtocol() + "://" + urls.getHost() + "/";
					} catch (MalformedURLException e) {
					}
					shouldReadWebPageAsync = true;

					// The fetched text is loaded with url as both base and history URL so relative
					// links and back navigation resolve to the source; a null mime type makes the
					// WebView use text/html. A javascript: URL is run directly instead.
					if (url.startsWith("javascript:") == false) {
						myWebView.loadDataWithBaseURL(url, parsedResult, null, "utf-8", url);
					}
					else {
						myWebView.loadUrl(url);
					}
					
					Log.v(tag, "Async result: " + parsedResult);
				}
			};

			cmd.ApplyCommands(m_Context, new String[] { result }, null);
		}
	}

	

	/**
	 * Builds one page for a widget with exactly one source and does nothing otherwise. Each JSON
	 * item fills a copy of the item template; the joined items and the cached CSS then fill the
	 * document template. This path installs no web client of its own.
	 */
	public void InitOpenContent(Context con, SaxParserConfigData.Page.Widget con2) {
		String sDataString = "";

		if (con2.sources.size() == 1) {
			SaxParserConfigData.Page.Widget.Source soc = con2.sources.getFirst();
			widget = con2;

			// The configured position is passed one lower, so position 1 becomes 0, together with
			// the source's limit.
			JSONParserOpenContent jp = new JSONParserOpenContent(NetworkUtil.getByteStream(soc.contentURL), ((ApplicationMediaGuru) con.getApplicationContext()).GetConf().global.loginURL,soc.position.intValue() - 1, soc.limit);

			for (SaxParserRSSData data : jp.getData()) {
				String text = "";
				try {
					// The item template is read again for every item; if reading fails that item
					// is skipped and the rest are still added.
					InputStream is = con.getAssets().open("opencontent-item-template.txt");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					text = new String(buffer);

					text = text.replace("#headline#", data.sTitle);
					text = text.replace("#leadin#", data.sDescription);
					text = text.replace("#body#", data.sContent);
					text = text.replace("#image#", data.sImageUrl);
					sDataString += text;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String text = "";
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			myWebView.getSettings().setJavaScriptEnabled(true);

			adjustZoom();
			setUserAgent();
			try {
				InputStream is = con.getAssets().open("opencontent-document-template.txt");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				text = new String(buffer);
				// The document template gets the cached CSS for the source's style URL and the
				// joined item HTML; if the asset cannot be read, text stays "" and an empty page
				// is loaded.
				text = text.replace("#cssdata#", CssCache.GetCachedCSS(soc.styleCSSURL));
				text = text.replace("#content#", sDataString);
			} catch (IOException e) {
				e.printStackTrace();
			}
			myWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", "");
		}
	}

	/**
	 * Sets up the webview for a style based webpage. Only widgets with
	 * exactly one source are configured.
	 * 
	 * @param con
	 */
	public void InitWebContent(SaxParserConfigData.Page.Widget con) {
		if (con.sources.size() == 1) {
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			m_conf = con;
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setGeolocationEnabled(true);
			widget = con;
					

			setUserAgent();
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			myWebView.setWebViewClient(m_wvc);
			myWebView.setWebChromeClient(m_wcc);

			// Gives the page a context button that is enabled only away from home; pressing it
			// marks home again and reads the first source URL.
			con.contextButtonOverride = new SaxParserConfigData.Page.Widget.ContextOverride() {

				@Override
				public void OnClick() {
					m_bAtHome = true;
					new ReadWebPageAsyncTask().execute(m_conf.sources.getFirst().contentURL);
				}

				@Override
				public Boolean IsEnabled() {

					return !m_bAtHome;
				}

				@Override
				public Bitmap GetIcon() {
					return BitmapFactory.decodeResource(getResources(), R.drawable.btn_context_up);
				}

			};
		}
		
		Log.v(tag,"InitWebContent completed, set reloadCompleted to true");
		// Set even when the config does not have exactly one source, which stops the forceReload
		// read in onAttachedToWindow in both cases.
		reloadCompleted = true;
	}

	/**
	 * Renders an RSS item without fetching: title as H1, date as H6 only when its year is after
	 * 2000, content or, when content is "", the description, and the author as H5. Field values go
	 * into the HTML as they are.
	 */
	public void InitRssArticle(SaxParserRSSData Data, String styleCSSURL) {
		String m_ArticleCSS = CssCache.GetCachedCSS(styleCSSURL);
		myWebView.setWebViewClient(m_wvc);
		myWebView.setWebChromeClient(m_wcc);

		pullDownToReload = false;

		myWebView.loadDataWithBaseURL(null, "<HTML><HEAD><STYLE>" + m_ArticleCSS + "</STYLE></HEAD>"
				+ "<BODY><H1>" + Data.sTitle + "</H1>"
				+ ((Data.m_calendar.get(Calendar.YEAR) > 2000) ? ("<H6>" + Data.getFormattedDate(true) + "</H6>") : "")
				+ "<P>" + (Data.sContent.equals("") ? Data.sDescription : Data.sContent) + "</P>" + "<H5>"
				+ Data.sAuthor + "</H5></BODY></HTML>", "text/html", "utf-8", null);
		// Resets the container to the top so a reused view starts at the beginning of the article.
		scrollTo(0, 0);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	/**
	 * On a separate thread waits ms milliseconds, then marks a reload as pending again; the flags
	 * are set even if the sleep is interrupted.
	 */
	protected void sleepThenSetBools(final int ms) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				shouldReadWebPageAsync = true;

				reloadCompleted = false;
			}
		}).start();

	}

	/**
	 * Applies the widget's user agent only when it is non-null and non-empty; otherwise the
	 * WebView keeps its default.
	 */
	private void setUserAgent() {
		Log.v(tag,"setUserAgent!");
		
        if (widget != null && widget.userAgent != null) {
        	Log.v(tag,"setUserAgent. widget.userAgent has values, setting it to: " + widget.userAgent);
        	if (!widget.userAgent.equalsIgnoreCase(""))
        		myWebView.getSettings().setUserAgentString(widget.userAgent);
        }
	}

	@Override
	protected void onAttachedToWindow() {
		if (widget != null && widget.sources != null && myWebView.getUrl() != null ) {
			Log.v(tag,"onAttachedToWindow: loadURL contentURL");
			if (forceReload || !myWebView.getUrl().equals(widget.sources.getFirst().contentURL) ) {
	            ReadWebPageAsyncTask mMyAsyncTask = new ReadWebPageAsyncTask();
                mMyAsyncTask.execute(widget.sources.getFirst().contentURL);
			}
		}
		if (forceReload == true && reloadCompleted == false) {
			Log.v(tag,"onAttachedToWindow: forceReload==TRUE. Reloading / executing myWebView.reload().");
			ReadWebPageAsyncTask mMyAsyncTask = new ReadWebPageAsyncTask();
            mMyAsyncTask.execute(widget.sources.getFirst().contentURL);

		}
		else {
			Log.v(tag,"onAttachedToWindow: forceReload==FALSE. Won't reload.");
		}
		if (widget != null)
			if (widget.zoomLevel != null)
				adjustZoom();

		// Called last, after any reloads have been queued.
		super.onAttachedToWindow();
	}

	/**
	 * An initial scale of 0 leaves the scale to the WebView. A zoomLevel below 0.1 keeps that
	 * default; otherwise the wide viewport is enabled and the scale is 100 minus zoom times 100
	 * percent. A non-numeric zoomLevel makes parseDouble throw NumberFormatException.
	 */
	private void adjustZoom() {
		zoomHasBeenAdjusted = true;
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.setInitialScale(0);
		if (widget != null) {
			if (widget.zoomLevel != null) {
				if (widget.zoomLevel.length() > 0) {

					double zoom = Double.parseDouble(widget.zoomLevel);
					if(zoom < 0.1) {
						// Do nothing
					} else {
						// Example: zoomLevel "0.25" gives 25 and an initial scale of 75 percent;
						// "1" gives 0, which means the WebView default scale again.
						int zoomLevel = (int) (zoom * 100);
						myWebView.getSettings().setUseWideViewPort(true);
						myWebView.setInitialScale(100-zoomLevel);
					}
				}
			}			
		}
	}
	
	/**
	 * Each option is on only for "yes" in any case and off for anything else. refreshView must
	 * already be set.
	 */
	private void setBoolsForWidgetHTML4(SaxParserConfigData.Page.Widget _widget) {
        if (_widget.getForceReload().equalsIgnoreCase("yes")) {
        	forceReload = true;
        }
        else {
        	forceReload = false;
        }

        if (_widget.getScrollable().equalsIgnoreCase("yes")) {
        	scrollable = true;
        }
        else {
        	scrollable = false;
        }

        if (_widget.getPullDownToReload().equalsIgnoreCase("yes")) {
        	pullDownToReload = true;
        	refreshView.setPullToRefreshEnabled(true);
        } else {
        	pullDownToReload = false;
        	refreshView.setPullToRefreshEnabled(false);
        }
        
        Log.v(tag,"setBoolsForWidgetHTML4. forceReload? " + forceReload + ". scrollable? " + scrollable + ". pullDownToReload? " + pullDownToReload + ".");
	}

	/**
	 * Returns false, so the WebView still receives every touch; a later setOnTouchListener on the
	 * same view removes this behaviour.
	 */
	public static void KeyboardFix(WebView Target) {
		// Avoids the need for two presses on the OK/center key
		// to display the keyboard.
		Target.requestFocus(View.FOCUS_DOWN);
		Target.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	public void loadBlankUrl () {
        myWebView.loadUrl("about:blank");
	}

    public String getFileName(String url) {
        String file_name = "";
        int slash_index = url.lastIndexOf("/");
        int q_index = url.lastIndexOf("?");
        // get file name without extension
        if (q_index > slash_index)
            file_name = url.substring(slash_index + 1, q_index);
        else 
            file_name = url.substring(slash_index + 1);
        
        if (file_name.contains(".")) file_name = file_name.substring(0, file_name.lastIndexOf("."));

        return file_name;
    }
    
    /**
     * Opens the file saved under the external storage "pdf" folder with an ACTION_VIEW intent for
     * application/pdf; if no activity can handle it, startActivity throws
     * ActivityNotFoundException.
     */
    public void showPdf(String fname) {
        File file = new File(Environment.getExternalStorageDirectory() + "/pdf/" + fname);
        // Search file
        PackageManager packageManager = m_Context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        int size = list.size();
        // list contains applications available to show PDF

        // Set Intent and display PDF using application
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri1 = Uri.fromFile(file);
        intent.setDataAndType(uri1, "application/pdf");
        m_Context.startActivity(intent);
    }

    /**
     * True when at least one activity resolves ACTION_VIEW for application/pdf with the default
     * category.
     */
    public boolean canDisplayPdf() {
        PackageManager packageManager = m_Context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Downloads a PDF to the external storage "pdf" folder and opens it in a viewer, showing
	 * progress in the meantime. A new task is created for each link.
	 */
	class RetreivePdfTask extends AsyncTask<String, Void, Void>
    {

        protected void onPreExecute() {
    		if (widget != null) {
    			// A non-empty progressImage means progress is shown by broadcasting a SHOW intent;
    			// otherwise a ProgressDialog is used. Nothing is shown when widget is null.
    			if (widget.progressImage.equalsIgnoreCase("") == false  && widget != null) {				
    	            Intent broadcastIntent = new Intent("android.intent.action.SHOW");
    	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcastIntent.putExtra("message","show");
    	            m_Context.sendBroadcast(broadcastIntent);
    			}
    			else {
    		        m_Progress = ProgressDialog.show(m_Context, null, ((ApplicationMediaGuru) getContext().getApplicationContext()).Translate("Loading") + "...");
    			}
    		}
        }

        protected Void doInBackground(String... urls) {
             // Get filename
            try
             {

             // The name comes from getFileName plus ".pdf", and only "%20" is decoded:
             // ".../Annual%20Report.pdf" is saved as "Annual Report.pdf". An existing file with
             // that name is overwritten.
             String fName=getFileName(urls[0]);
             fName+=".pdf";
             fName=fName.replace("%20", " ");
             String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
             File folder = new File(extStorageDirectory, "pdf");
             // mkdir returns false when the folder already exists, which is harmless here.
             folder.mkdir();

             // Create a new file and name it
             File pdfFile = new File(folder, fName);

             try {
                 pdfFile.createNewFile();
             } catch (IOException e1) {
                 e1.printStackTrace();
             }
             FileOutputStream f = new FileOutputStream(pdfFile);                    

             // Download file
             java.net.URL url = new URL(urls[0]);
             
             HttpURLConnection c = (HttpURLConnection) url.openConnection();
             // The login in the address goes with this request alone
             if (url.getUserInfo() != null) {
            	 myData = url.getUserInfo().toString();
            	 c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(myData.getBytes(), Base64.NO_WRAP));
             }
            
             InputStream in = null;
             in = c.getInputStream();
             
             byte[] buffer = new byte[1024];
             int len1 = 0;
             // Copies the response in 1024-byte chunks until read returns 0 or -1, then closes the
             // file before handing its name to showPdf.
             while ( (len1 = in.read(buffer)) > 0 ) {
                 f.write(buffer,0, len1);
             }

             f.close();              

             showPdf(fName);
            }
            catch (Exception e)
             {
                 e.printStackTrace();
             }
            finally
            {
    			// The progress shown in onPreExecute ends whether or not the PDF came
    			if (widget != null) {
					if (widget.progressImage.equalsIgnoreCase("") == false) {
						Intent broadcastIntent = new Intent("android.intent.action.DISMISS");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("message", "dismiss");
						m_Context.sendBroadcast(broadcastIntent);
					} else {
						// Closes the dialog that onPreExecute created when the widget has no
						// progressImage.
						m_Progress.dismiss();
					}
    			}
            }

            return null;
        }

        protected void onPostExecute() {

        }

    }

	/**
	 * Exposes the inner refreshable WebView so callers can load into it directly, for example
	 * after the constructor that loads nothing.
	 */
	public WebView getWebView() {
		return myWebView;
	}	
}
