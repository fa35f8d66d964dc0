/*
 * Wraps a WebView to show one of several kinds of content: a configured HTML5 page, an OpenContent
 * list built from downloaded JSON and asset templates, an RSS article, or a plain link. Most
 * constructors turn JavaScript on, switch caching off, raise render priority and add a touch
 * listener that takes the focus back so the keyboard can appear. Links can be routed to a static
 * LinkClicked handler shared by all instances, which may take over navigation, while m_bAtHome
 * tracks whether the configured start page is showing so the context button can offer a way back.
 * parseCmdsInHTML rewrites {cmd:...} placeholders with values from the local content database
 * before ReadWebPageAsyncTask loads the page.
 */
package com.caltevan.mediaguru;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lindab.taksystem2.R;

// Wrapper class for the WebView showing an HTML widget, an RSS article or an OpenContent page.
// Wraps a WebView and sets the fields/properties of it.
// Also takes care of the keyboard focus and of the context button.
public class WidgetHTML extends WebView
{
	static final String tag = "WidgetHTML";

	/**
	 * Alias of this instance, so the anonymous clients and inner classes can reach the view
	 * without writing WidgetHTML.this.
	 */
	WebView myWebView = this;
	/**
	 * Static, so the one handler set through SetOnLinkListener is shared by every WidgetHTML, and
	 * a later call replaces it for all of them.
	 */
	static LinkClicked myLinkClickHandler = null;
    /**
     * Set by parseCmdsInHTML when any pass rewrote the page; onPageFinished then skips offering
     * the final url to the link handler.
     */
    boolean parseCmdsDidChangeURL;
    /**
     * Kept in a field so onPostExecute can dismiss the dialog that onPreExecute showed.
     */
    ProgressDialog m_Progress = null;
    /**
     * Url reported by onPageStarted, compared with the finished url in onPageFinished.
     */
    String onPageStartedURL = null;
    
    // WebChromeClient implementation. Enables hooking of onJsAlert
    // So that alerts can be displayed properly.
    WebChromeClient m_wcc = new WebChromeClient()
    {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            return super.onJsAlert(view, url, message, result);
        }
    };

	// Callback for links clicked in the page
	public interface LinkClicked
	{
		// Return true if the callback handled the link,
		// false lets the WebView load it.
		public boolean OnLink(String sLink, SaxParserConfigData.Page.Widget conf);
	}
	/**
	 * Fetches a page with a blocking HTTP GET on a background thread, then on the UI thread runs
	 * parseCmdsInHTML on the text and loads it with the request url as base, so relative links
	 * resolve against that url.
	 */
	class ReadWebPageAsyncTask extends AsyncTask<String, Void, String>
 	{
 		/**
 		 * Kept from doInBackground so onPostExecute can use it as both base url and history url.
 		 */
 		String url;
 		
 		protected String doInBackground(String... urls)
 		{
 			Log.v(tag, "Started reading webPage ASYNC");
 			// Stays empty if the request fails, so a failure produces an empty page rather than an
 			// exception on the UI thread.
 			String response = "";
 			url = urls[0];
 			Log.v(tag + ": ", "ReadWebPageAsyncTask.url: " + url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();

				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(content));
				String s = "";
				// readLine drops line endings, so each line gets a newline back; the reader
				// decodes with the platform default charset.
				while ((s = buffer.readLine()) != null) {
					response += s + "\n";
				}
				buffer.close();

			} catch (Exception e) {
				// Any failure is only printed, and whatever was read before it is still returned.
				e.printStackTrace();
			}
			return response;
 		}
 		
 		// Shows a progress dialog while the page is read
 		@Override
 		protected void onPreExecute()
 		{
 			// Needs m_Context, which only the Context and config constructors set.
 			m_Progress = ProgressDialog.show(m_Context, null, 
 					"" + ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Loading") + "...");
 		}

 		// Parses the commands in the page that was read and shows it
 		protected void onPostExecute(String result) 
 		{
 			Log.v(tag, "ReadWebPageAsyncTask is done reading.");
 			m_Progress.dismiss();
 			result = parseCmdsInHTML(result);
 			myWebView.loadDataWithBaseURL(url, result, null, "utf-8", url);
 		}
 	}
    
 	// Handles hooking of certain events to the webview when inflating it with app code
 	WebViewClient m_wvc = new WebViewClient()
	{
		/* Lets the link handler take over loading of the url */
        public boolean shouldOverrideUrlLoading(WebView webview, String sLink)
		{
			// Any navigation counts as leaving the start page, which enables the context button's
			// back action.
			m_bAtHome = false;
			Log.v(tag, "Loading the url (shouldOverrideUrlLoading): " + sLink);
			
			// If the handler consumes the link the WebView stays where it was, so the at-home flag
			// is restored.
			if (myLinkClickHandler != null && myLinkClickHandler.OnLink(sLink, m_conf))
			{
				m_bAtHome = true;
				return true;
			}
            return false; // If false then WebView auto loads the url.
		}
        
        // Runs the link handler for a page whose url changed since it started loading,
        // unless the commands in the page changed it.
        public void onPageFinished(WebView view, String url)
        {
        	Log.v(tag, "onPageFinished");
        	// When no command was rewritten, the finished url is compared case-insensitively with
        	// the started one; starting at a.html and finishing at b.html offers b.html to the
        	// link handler as if it had been clicked.
        	if(!parseCmdsDidChangeURL)
        	{
	    		 if(onPageStartedURL.equalsIgnoreCase(url)) //do not run shouldOverrideUrlLoading
	    		 {
	    			 Log.v(tag, "onPageFinished. Old url IS IDENTICAL to the new one!");
	    		 }
	    		 else // do run shouldOverrideUrlLoading
	    		 {

	    			 Log.v(tag, "onPageFinished. Old url is NOT IDENTICAL to the new one!");
	    			 Log.v(tag, "onPageFinished. Force calling shouldOverrideUrlLoading..");
	    			 // The return value is ignored: the page is already loaded, so this only lets
	    			 // the handler act and updates m_bAtHome.
	    			 shouldOverrideUrlLoading(myWebView, url);
	    		 }
        	}

            super.onPageFinished(view, url);
        }

		public void onPageStarted(WebView  view, String url, Bitmap favicon)
		{
     		onPageStartedURL = url;
     		Log.v(tag, "onPageStarted. url: " + url);
		}

		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
		{
			// Credentials come from the app's global config; a host that is not a login host has
			// its request cancelled rather than prompting.
			SaxParserConfigData.Global g = ((ApplicationMediaGuru)getContext().getApplicationContext()).GetConf().global;
			if (g.IsLoginHost(host))
				handler.proceed(g.loginUser, g.loginPassword);
			else
				handler.cancel();
		}
	};
	
	// Holder of the configuration for this widget
	private SaxParserConfigData.Page.Widget m_conf = null;
	/**
	 * True while the configured start page is showing; the context button is enabled only when it
	 * is false.
	 */
	private Boolean m_bAtHome = true;
	Context m_Context;
	/**
	 * Config given to the config constructor; InitWebContent keeps its own reference in m_conf.
	 */
	SaxParserConfigData.Page.Widget widget;
	public int iArticleIndex = -1;
	
	public LinkClicked getMyLinkClickHandler()
	{
		return myLinkClickHandler;
	}
	
	/**
	 * Applies settings and focus handling but loads nothing, keeps the default client rather than
	 * the auth-only one, and clears the cache including disk files.
	 */
	public WidgetHTML(Context context)
	{
		super(context);
        m_Context = context;
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		KeyboardFix(myWebView);
		myWebView.clearCache(true);
	}
	
        /*
         * Constructor used by the layout inflater.
         */
	public WidgetHTML(Context context, AttributeSet attrs)
    {
        // The inflater path applies no settings and no focus handling and leaves m_Context null.
        super(context, attrs);
        Log.d(tag, "Constructor WidgetHTML inflater");
    }

	public WidgetHTML(Context context, SaxParserConfigData.Page.Widget conf)
	{
		super(context);
		Log.d(tag, "WidgetHTML init");
		widget = conf;
		// The auth-only client comes first; InitWebContent later replaces it with m_wvc, which
		// adds link and page handling.
		SetAuthHandler();
		KeyboardFix(myWebView);
		this.m_Context = context;
		// A type other than HTML5 or OpenContent gets focus handling but no content.
		if(conf.type.equals("HTML5"))
		{
			InitWebContent(conf);
		}
		else if(conf.type.equals("OpenContent"))
		{
			InitOpenContent(context, conf);
		}
		// Take the focus, and take it again when touched
		requestFocus(FOCUS_DOWN);
		// Replaces the listener KeyboardFix set with one that behaves the same without logging;
		// returning false lets the WebView still handle the touch.
		this.setOnTouchListener(new OnTouchListener() {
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

	/*
	 * Shows an RSS article, either rendered from its data or loaded from its link.
	 */
	public WidgetHTML(Context context, SaxParserRSSData Data, String ArticleCSSURL, Boolean bWebContent)
	{
		super(context);
		SetAuthHandler();
		KeyboardFix(myWebView);
		// When bWebContent is false the article is rendered from its parsed fields with the cached
		// CSS, otherwise its own link is loaded with wide viewport scaling.
		if(!bWebContent)
			InitRssArticle(Data, ArticleCSSURL);
		else
		{
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setUseWideViewPort(true);
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );

			Log.d(tag, "Data.sLink: " + Data.sLink);
			// The auth-only client stays in place, so links in this page load in place without
			// reaching myLinkClickHandler.
			myWebView.loadUrl(Data.sLink);
		}
		// Take the focus, and take it again when touched
		requestFocus(FOCUS_DOWN);
		this.setOnTouchListener(new OnTouchListener() {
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
	
	// Loads the given link
	public WidgetHTML(Context context, String sLink)
	{
		super(context);
		SetAuthHandler();
		KeyboardFix(myWebView);
		Log.d(tag, "Constructor WidgetHTML " +sLink);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
		myWebView.getSettings().setJavaScriptEnabled(true);

		Log.d(tag, "loadURL sLink: " + sLink);
		// With the auth-only client, links inside this page load in place.
		myWebView.loadUrl(sLink);
	}
	
	public String parseCmdsInHTML(String string)
	{		
		parseCmdsDidChangeURL = false;
		String retString = string;
		Log.d(tag, "parseCmdsInHTML");
		System.out.println("mumintrollet jakar!");
		if(retString.indexOf("{cmd:get_value(npr://") != -1)
		{
			parseCmdsDidChangeURL = true;
			Log.d(tag, "Caught cmd:get_value(npr://");

			int pos = retString.indexOf("{cmd:get_value(npr://");
			String cmd1 = retString.substring(pos);
			Log.d(tag, "cmd1: " + cmd1);
			int pos2 = cmd1.indexOf("(npr://");
			int pos3 = cmd1.indexOf(")");
			String cmd2 = cmd1.substring(0, pos3+2);
			String path = cmd1.substring(pos2+7, pos3);
			Log.d(tag, "cmd2: " + cmd2);
			Log.d(tag, "path: " + path);
			String[] pathComponents = path.split("/");
			String page = pathComponents[0];
			String widget = pathComponents[1];
			// "home/news/x/title" gives page home, widget news and variable at index min(3, 3),
			// title; "home/news" gives index min(3, 1), so news is also the variable. The path
			// needs at least two parts.
			String scopeVariable = pathComponents[Math.min(3, pathComponents.length - 1)];
			// The field is looked up as page_widget_variable
			String field = page + "_" + widget + "_" + scopeVariable;
			Log.d(tag, "field to get: " + field);
			if(this.m_Context==null)
			{
				Log.d(tag, "context was null");
			}
			En_contentsManager myManager = new En_contentsManager(m_Context);
			En_Content myContent = myManager.getRow(field);
			if(myContent!=null)
			{
				String source = myContent.getBody();
				Log.d(tag, "source: " + source);
				// replace swaps every copy of the command; a missing row inserts "undefined".
				retString = retString.replace(cmd2, source);
			}
			else
				retString = retString.replace(cmd2, "undefined");
			myManager.close();
		}
		if(retString.indexOf("{cmd:get_value") != -1)
		{
			parseCmdsDidChangeURL = true;
			Log.d(tag, "Caught cmd:get_value");
			En_contentsManager myManager = new En_contentsManager(m_Context);
			// Each round swaps every copy of the first remaining command for its database body, or
			// for an empty string when no row matches.
			while(retString.contains("cmd:get_value"))
			{	
				System.out.println("Looping, still has cmd:get_value.");
				int start = retString.indexOf("{cmd:get_value");
				// end is the first "}" after the command start, so replaceMe covers the braces;
				// the field is the text between the next "(" and ")", e.g. price from
				// "{cmd:get_value(price)}".
				int end = retString.indexOf("}", start);
				String replaceMe = retString.substring(start, end+1);
				System.out.println("replaceMe: " + replaceMe);
				// then do get from db
				start = retString.indexOf("(", start);
				end = retString.indexOf(")", start);
				String field = retString.substring(start+1, end); // + 1 because we do not want the previous "("
				System.out.println("field: " + field);
				En_Content myContent = myManager.getRow(field);
				if(myContent != null)
				{
					String source = myContent.getBody();
					retString = retString.replace(replaceMe, source);
					Log.v("Success!", "Changed " + replaceMe + " into: " + myContent.getBody());
				}
				else
				{
					retString = retString.replace(replaceMe, "");
					Log.v("Fail!", "myContent was null. Inserting \"\" in it's place.");
				}
			}
			myManager.close();
		}
		if(retString.indexOf("{cmd:getTableAsHTML") != -1)
		{
			parseCmdsDidChangeURL = true;
			Log.d(tag, "parseCmdsInHTML -> getTableAsHTML");
			// Let's get what we need to get the table.
			int pos = retString.indexOf("{cmd:getTableAsHTML");
			String cmd = retString.substring(pos);
			// Everything from the command on is split at commas, so the row template must hold no
			// comma.
			String[] pathComponents = cmd.split(",");
			String param1 = pathComponents[0];
			String param2 = pathComponents[1];
			String param3 = pathComponents[2];
			
			pos = param1.indexOf("http");
			param1 = param1.substring(pos);
			// For param3 " <tr>{name}</tr>)}</body>", "</body>" sits at index 18, so substring(1,
			// 16) gives "<tr>{name}</tr>", dropping the leading space and the ")}".
			param3 = param3.substring(1, param3.indexOf("</body>") - 2);
			
			// Get the data
			En_contentsManager myManager = new En_contentsManager(m_Context);
			ArrayList<String> columnList = new ArrayList<String>();
			columnList = myManager.getListOfIdsFromRefUrl(param1);
			
			String valueString = "";
			
			for(String extId : columnList)
			{
				// One template copy per id; the replace below runs over the whole accumulated
				// text, so only the newest copy still holds {title} placeholders.
				valueString += param3;

				ArrayList<En_Content> rowList = new ArrayList<En_Content>();
				rowList = myManager.getRowsWithExtId(extId);
				
				for(En_Content en_content : rowList)
				{
					String fieldName = "{" + en_content.getTitle() + "}";
					valueString = valueString.replace(fieldName, en_content.getBody());
				}
			}
			// The whole page becomes the generated rows; anything outside the template is dropped.
			retString = valueString;
			myManager.close();
		}
		
		if(retString.indexOf("input type=\"camera\"") != -1)
		{
			parseCmdsDidChangeURL = true;
			Log.d(tag, "parseCmdsInHTML. Caught: input type=\"camera\"");
			
			retString = inputTypeCamera(retString);
		}
		return retString;
	}
	
	private String inputTypeCamera(String htmlStringWithHiddenField)
	{
		// Replace '<input type="camera" accept="image/*;capture=camera" name="attachment"></input>' with this:
		// <a href="npr://camera//pickimage">
		// <img src="file:///android_asset/camerabutton.png"/>
		// </a>
		// <input type="hidden" name="attachment" value="loadImage"/>
		
		String firstString = "";
		String secondString = "";
		String htmlString_updated = "";
		// The span runs from the first camera input to the first attachment closing marker, and
		// replace then swaps every identical copy of it.
		int start = htmlStringWithHiddenField.indexOf("<input type=\"camera\"");
		int end = htmlStringWithHiddenField.indexOf("name=\"attachment\"></input>");
		if (end == -1)
			return htmlStringWithHiddenField; // no camera input of this form to replace
		
		String strToReplace = htmlStringWithHiddenField.substring(start, end + "name=\"attachment\"></input>".length());

		String httpRequest_username = "attachment";	//from "name=" in form
		String httpRequest_value = "loadImage";		//from "value=" in form
		String cameraBtnPath = "\"file:///android_asset/camerabutton.png\"";
		
		firstString = "<a href=" + "\"npr://" + "camera" + "//" + "pickimage" + "\">";
		secondString = "<img src=" + cameraBtnPath + " /></a>" +
		               "<input type=\"hidden\" name=\"" + httpRequest_username + "\" value=\"" + httpRequest_value + "\"/></input>";
		
		System.out.println("firstString&secondString \n: " + firstString + secondString);
		
		htmlString_updated = htmlStringWithHiddenField.replace(strToReplace, firstString+secondString);
	     
	    return htmlString_updated;		
		
	}
	
	public static void SetOnLinkListener(LinkClicked handler)
	{
        // Affects every WidgetHTML, existing and future, since the field is static.
        myLinkClickHandler = handler;
    }

	/*
	 * Replaces the default WebViewClient callback to use special authorization handling
	 */
	void SetAuthHandler()
	{
		// This client only forwards auth requests to m_wvc, keeping the credential rule in one
		// place while link loading and page events keep the default behaviour.
		myWebView.setWebViewClient(new WebViewClient()
		{
						public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
								String host, String realm)
				{
					m_wvc.onReceivedHttpAuthRequest(view, handler, host, realm);
			    }
		});		
	}
	
	/**
	 * Needs exactly one source: downloads its JSON, passes the configured position minus one and
	 * the limit to the parser, fills the item template once per entry, then wraps the items in the
	 * document template with the cached CSS.
	 */
	public void InitOpenContent(Context context, SaxParserConfigData.Page.Widget conf)
	{
		if(conf.sources.size() == 1)
		{
			SaxParserConfigData.Page.Widget.Source soc = conf.sources.getFirst();
			// Download the OpenContent JSON content
			JSONParserOpenContent jp = 
				// Get the byte stream using our network class.
				new JSONParserOpenContent(NetworkUtil.getByteStream(soc.contentURL), 
						((ApplicationMediaGuru)context.getApplicationContext()).GetConf().global.loginURL, soc.position - 1, soc.limit);

			// Loop through the RSS data
			String sDataString = "";
			for(SaxParserRSSData data : jp.getData())
			{
				try {
			        //Load an ASCII encoded text file from assets folder
			        InputStream is = context.getAssets().open("opencontent-item-template.txt");
			        // Each asset is read in one call sized by available(), and the item template
			        // is reopened for every entry.
			        int size = is.available();
			        byte[] buffer = new byte[size];
			        is.read(buffer);
			        is.close();
			    
			        String text = new String(buffer);

			        // Each #...# placeholder is replaced with the matching field of the entry.
			        text = text.replace("#headline#", data.sTitle);
			        text = text.replace("#leadin#", data.sDescription);
			        text = text.replace("#body#", data.sContent);
			        text = text.replace("#image#", data.sImageUrl);
			        
			        sDataString += text;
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
			
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(true);
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
			myWebView.getSettings().setJavaScriptEnabled(true);
			try {
		        //Load an ASCII encoded text file from assets folder
		        InputStream is = context.getAssets().open("opencontent-document-template.txt");
		        int size = is.available();
		        byte[] buffer = new byte[size];
		        is.read(buffer);
		        is.close();
		                
		        String text = new String(buffer);
		        text = text.replace("#cssdata#", CssCache.GetCachedCSS(soc.styleCSSURL));
		        text = text.replace("#content#", sDataString);
		        // If the document template cannot be read, the bare concatenated items are loaded
		        // instead.
		        sDataString = text;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// With a null base url and empty history url, relative links in the items have no site
			// to resolve against.
			myWebView.loadDataWithBaseURL(null, sDataString, "text/html", "utf-8", "");
		}
		else
		{
			Log.d(tag, "Invalid number of sources for OpenContent widget!");
		}	
	}
	
	// Standard Webcontent, such as a news page.
	// HTML5 style type of widget.
	public void InitWebContent(SaxParserConfigData.Page.Widget conf)
	{
		Log.v(tag, "InitWebContent");
		if(conf.sources.size()!=1)
		{
			Log.d(tag, "Invalid number of sources for HTML widget!");
			return;
		}
		else
		{
			Log.d(tag, "InitWebContent");
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
						
			m_conf = conf;
	    	myWebView.getSettings().setLoadWithOverviewMode(true);
	        
	        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);		
			
	    	// Load the webview with the page the user wanted

			SaxParserConfigData.Page.Widget.Source[] sourceListCopy = m_conf.getSources();
			Log.d(tag, "ContentURL: " + conf.sources.getFirst().contentURL + ", " + sourceListCopy[0].contentURL);
			if(!sourceListCopy[0].contentURL.startsWith("ahttp://"))
				myWebView.loadUrl(sourceListCopy[0].contentURL);
			else
				myWebView.loadUrl(conf.sources.getFirst().contentURL);

	        // Replaces the auth-only client from the constructor; m_wvc handles auth the same way
	        // and adds link and page handling.
	        myWebView.setWebViewClient(m_wvc);
            myWebView.setWebChromeClient(m_wcc);

	    	// Stored on the widget config: OnClick reloads the start page, IsEnabled is true only
	    	// after navigating away, and GetIcon decodes the button bitmap on each call.
	    	conf.contextButtonOverride = new SaxParserConfigData.Page.Widget.ContextOverride()
	    	{
				@Override
				public void OnClick()
				{
					// Set before reloading, so IsEnabled turns false at once.
					m_bAtHome = true;

					SaxParserConfigData.Page.Widget.Source[] sourceListCopy = m_conf.getSources();
					if(!sourceListCopy[0].contentURL.startsWith("ahttp://"))
						myWebView.loadUrl(sourceListCopy[0].contentURL);
					else
						myWebView.loadUrl(m_conf.sources.getFirst().contentURL);
				}

				@Override
				public Boolean IsEnabled()
				{
					return !m_bAtHome;
				}

				@Override
			    public Bitmap GetIcon()
			    {
			    	return BitmapFactory.decodeResource(WidgetHTML.this.getResources(), R.drawable.btn_context_up);
			    }
			};
		}
	}
		
	// Renders an RSS article with the cached CSS
	public void InitRssArticle(SaxParserRSSData Data, String ArticleCSSURL)
	{
		String m_ArticleCSS = CssCache.GetCachedCSS(ArticleCSSURL);
		
		// m_conf is null on this path, so the link handler receives a null config for article
		// links.
		myWebView.setWebViewClient(m_wvc);
		myWebView.setWebChromeClient(m_wcc);

		myWebView.loadDataWithBaseURL(null, "<HTML><HEAD><STYLE>" + m_ArticleCSS + "</STYLE></HEAD>"
				+ "<BODY><H1>" + Data.sTitle + "</H1>" + (Data.m_calendar.get(Calendar.YEAR)>2000 ? "<H6>" + Data.getFormattedDate(true) + "</H6>" : "") 
				+ "<P>" + (Data.sContent.equals("") ? Data.sDescription : Data.sContent) + "</P>"
				+ "<H5>" + Data.sAuthor + "</H5></BODY></HTML>", "text/html", "utf-8", null);
		// Starts the article at the top.
		this.scrollTo(0, 0);
		
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	// Makes the web view take the focus when touched, so the keyboard can be shown
	public static void KeyboardFix(WebView Target)
	{
        // Requests focus now and again on every down or up touch if the view lacks it; returning
        // false leaves the touch to the WebView.
        Target.requestFocus(View.FOCUS_DOWN);
        Target.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event) {
                     switch (event.getAction()) {
                     case MotionEvent.ACTION_DOWN:
                     case MotionEvent.ACTION_UP:
                           Log.d(tag, "KeyboardFix.ACTION_UP");
                           if (!v.hasFocus()) {
                                 v.requestFocus();
                           }
                           break;
                     }
                     return false;
               }
        });
	}
}
