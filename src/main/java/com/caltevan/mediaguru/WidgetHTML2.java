/*
 * Shows one pull-to-refresh WebView whose content depends on the constructor used: a configured
 * HTML widget, an OpenContent list filled from asset templates, an RSS article, or a bare page
 * that the caller loads. For HTML widgets, onAttachedToWindow starts ReadWebPageAsyncTask, which
 * fetches the widget's first source URL. Its onPostExecute then either expands command
 * placeholders through CommandHandler and parseCmdsInHTML and loads the result as data, or loads
 * the URL directly. The m_wvc client sends clicked links to the static LinkClicked listener or
 * back into the task. The fields oldURL, shouldReadWebPageAsync and reloadCompleted are shared by
 * these paths to hold back repeat loads, and sleepThenSetBools resets the last two shortly after
 * each load.
 */
package com.caltevan.mediaguru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lindab.taksystem2.R;

@Deprecated
public class WidgetHTML2 extends PullToRefreshWebView {

	static final String tag = "WidgetHTML2";

	Dialog dialog;
	/**
	 * Receives the command-expanded URL that the onPageStarted callback produces; on API levels
	 * below 15, shouldOverrideUrlLoading offers it to the link listener. A local variable of the
	 * same name inside shouldOverrideUrlLoading hides this field there.
	 */
	String parsedURL;
	ProgressDialog m_Progress = null;
	ReadWebPageAsyncTask mMyAsyncTask = null;
	List<String> urlList;
	SaxParserConfigData.Page.Widget widget;
	/**
	 * Set to this view by the widget constructor, before setBoolsForWidgetHTML2 calls
	 * setPullToRefreshEnabled on it.
	 */
	PullToRefreshWebView refreshView;
	/**
	 * Last URL that was fetched or loaded; the click handler and the task compare against it so
	 * that the same URL is not loaded twice. Most constructors start it as the empty string, so
	 * the first real URL differs from it.
	 */
	String oldURL;
	/**
	 * Gate for cmd: links: it is cleared when one of them starts a fetch, so that further
	 * callbacks start none, and sleepThenSetBools sets it again 250 ms after a load.
	 */
	boolean shouldReadWebPageAsync;
	boolean forceReload;
	boolean pullDownToReload;
	/**
	 * When false, the WebView's touch listener consumes ACTION_MOVE events, so the page does not
	 * scroll.
	 */
	boolean scrollable;
	/**
	 * Set by InitWebContent and cleared by sleepThenSetBools; together with forceReload it decides
	 * whether onPageStarted and onAttachedToWindow reload.
	 */
	boolean reloadCompleted;
	Context m_Context;
	/**
	 * Link and page client installed by InitWebContent and InitRssArticle. A WebView holds one
	 * client, so installing this one replaces the auth client that SetAuthHandler set.
	 */
	WebViewClient m_wvc = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView not to load the URL itself; result is only set to
			// false when nothing else takes the link.
			boolean result = true;
			// Any navigation first marks the view as away from home, which enables the context
			// button, unless a branch below resets it.
			m_bAtHome = false;
			// Links carrying commands are expanded and then fetched through the task, not loaded
			// by the WebView.
			if (url.contains("cmd:")) {
				String[] urlParameter = new String[1];
				urlParameter[0] = url;
				String parsedURL = CommandHandler.ApplyCommandsStatic(
						m_Context, urlParameter, null)[0];
				Log.v(tag, "Loading the url (shouldOverrideUrlLoading parsed): "
						+ parsedURL);
				Log.d(tag, "GenCard.shouldOverrideURLLoading parsed "
						+ parsedURL);
				Log.d(tag,
						"GenCard.shouldOverrideURLLoading parsed  returning true 12"
								+ parsedURL);
				// Only the first such click starts a task; later clicks fall to the else branch
				// until sleepThenSetBools reopens the gate.
				if (shouldReadWebPageAsync == true) {
					shouldReadWebPageAsync = false;
					ReadWebPageAsyncTask task = new ReadWebPageAsyncTask();
					// When the expanded URL equals the last one, no task is executed.
					if (!oldURL.equals(parsedURL)) {

						oldURL = parsedURL;

						Log.d(tag, "GenCard.source 4 " + parsedURL);

						Log.d(tag, "parsedURL the url to execute: " + parsedURL
								+ ", " + myWebView.getUrl());
						String[] toTask = new String[1];
						toTask[0] = parsedURL;
						task.execute(toTask);

					} else {
						Log.d(tag, "GenCard.else 4");
					}

				} else {
					Log.d(tag,
							"GenCard.shouldReadWebPageAsync was false 4! "
									+ Build.VERSION.SDK);
					// Only on API levels below 15 is the field value lowercased and handed to the
					// listener; javascript: URLs are excluded.
					if (Build.VERSION.SDK_INT < 15) {
						WidgetHTML2.this.parsedURL = WidgetHTML2.this.parsedURL.toLowerCase();

						if (!WidgetHTML2.this.parsedURL.startsWith("javascript:")
								&& myLinkClickHandler != null
								&& myLinkClickHandler.OnLink(WidgetHTML2.this.parsedURL, m_conf)) {
							m_bAtHome = true;
						}
					}
				}
			} else {
				Log.v(tag, "Loading the url (shouldOverrideUrlLoading): " + url);
				Log.d(tag, "GenCard.shouldOverrideURLLoading " + url);
				if (url.startsWith("mghttp://")) {
					url = url.substring(2);
				}
				// If the listener takes the link, the view counts as at home; otherwise returning
				// false lets the WebView follow the link.
				if (myLinkClickHandler != null
						&& myLinkClickHandler.OnLink(url, m_conf)) {
					Log.d(tag, "GenCard.shouldOverrideURLLoading returning true " + url);
					m_bAtHome = true;
				} else {
					Log.d(tag, "GenCard.shouldOverrideURLLoading returning false " + url);
					result = false;
				}
			}


			return result;
		}

		@Override
		public void onLoadResource(WebView view, String url) {


		}

		@Override
		public void onPageFinished(WebView view, String url) {

			Log.v(tag, "GenCard.onPageStarted.url finished: " + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Expands commands in the URL, may reinitialise the widget, and then runs
			// CommandHandler on the URL; the callback applies the commands a second time and then
			// parseCmdsInHTML, storing the result in the parsedURL field.
			Log.v(tag, "GenCard.onPageStarted. url: " + url);
			String[] urlInsert = new String[1];
			urlInsert[0] = url;
			url = CommandHandler.ApplyCommandsStatic(m_Context, urlInsert,
					null)[0];
			Log.v(tag, "GenCard.onPageStarted. url 2: " + url);

			// InitWebContent sets reloadCompleted, so this reinitialisation runs once until
			// sleepThenSetBools clears the flag again.
			if (forceReload == true && !reloadCompleted) {
				Log.d(tag,
						"onPageStarted: forceReload = TRUE && reloadCompleted = FALSE. Reloading content");
				InitWebContent(widget);
			}

			CommandHandler handler = new CommandHandler();
			handler.m_Callback = new CommandHandler.CallbackInterface() {

				// Results[0] is the command-expanded URL handed to ApplyCommands below.
				public void CommandFinished(String[] Results, Object extra) {
					parsedURL = Results[0];
					Log.d(tag, "CommandHandler.CommandFinished");
					Log.d(tag, "parsedURL: " + parsedURL);

					String[] urls = new String[1];
					urls[0] = parsedURL;
					// Apply commands to string generated from its previous
					// command application.
					urls = CommandHandler.ApplyCommandsStatic(m_Context, urls,
							null);
					parsedURL = urls[0];
					parsedURL = parseCmdsInHTML(parsedURL);
				}

			};
			String[] urls = new String[1];
			urls[0] = url;
			handler.ApplyCommands(m_Context, urls, null);

		}
	};
	public int iArticleIndex = -1;
	/**
	 * Widget passed to the link listener; set by InitWebContent or by the constructor that takes a
	 * widget along with RSS data.
	 */
	private SaxParserConfigData.Page.Widget m_conf = null;
	/**
	 * True while the home page is shown; the context button override reports itself enabled only
	 * when this is false.
	 */
	private Boolean m_bAtHome = true;

	public boolean isShouldReadWebPageAsync() {
		return shouldReadWebPageAsync;
	}

	public void setShouldReadWebPageAsync(boolean shouldReadWebPageAsync) {
		this.shouldReadWebPageAsync = shouldReadWebPageAsync;
	}

	boolean zoomHasBeenAdjusted;
	WebView myWebView;

	/**
	 * Layout constructor: sets up only the WebView basics and leaves widget and m_Context null, so
	 * onAttachedToWindow starts no fetch for views built this way.
	 */
	public WidgetHTML2(Context context, AttributeSet attr) {
		super(context, attr);

		Log.d(tag, "Constructor WidgetHTML inflater");
		myWebView = getRefreshableView();
		myWebView.setHorizontalScrollBarEnabled(false);
		urlList = new LinkedList<String>();
		oldURL = "";

	}


	/**
	 * Widget constructor. The order of steps matters: refreshView must be set before
	 * setBoolsForWidgetHTML2, and widget before adjustZoom and setUserAgent, since these read
	 * them.
	 */
	public WidgetHTML2(final Context context,
					   SaxParserConfigData.Page.Widget conf, String initialString) {
		super(context, initialString);
		// The header pull label takes the caller's text; the other labels are translated through
		// the application.
		mHeaderLayout.mPullLabel = initialString;

		mHeaderLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mHeaderLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Pull-down-to-update");

		mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mFooterLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		refreshView = WidgetHTML2.this;
		Log.d(tag, "Constructor (Context context, SaxParserConfigData.Page.Widget conf)");

		myWebView = getRefreshableView();
		myWebView.setHorizontalScrollBarEnabled(false);

		// defaultOnRefreshListener is a field initialiser, so it is already assigned when the
		// constructor body runs.
		setOnRefreshListener(defaultOnRefreshListener);


		widget = conf;
		urlList = new LinkedList<String>();
		oldURL = "";
		shouldReadWebPageAsync = true;
		asyncDone = false;

		// setBoolsForWidgetHTML2 on the next line overwrites this with the widget's own setting.
		forceReload = true;
		setBoolsForWidgetHTML2(widget);
		adjustZoom();
		setUserAgent();

		// For HTML5 widgets, InitWebContent later replaces this client with m_wvc.
		SetAuthHandler();
		KeyboardFix(getRefreshableView());
		m_Context = context;
		Log.d(tag, "conf type = " + conf.type);
		// Only the types "HTML5" and "OpenContent" load anything here; any other type leaves the
		// view empty.
		if (conf.type.equals("HTML5")) {
			InitWebContent(conf);
			shouldReadWebPageAsync = true;
			asyncDone = false;
		} else
			if (conf.type.equals("OpenContent")) {
			InitOpenContent(context, conf);
		}

		// Once the OnTouch event consumes the MOVE action, the scrolling will
		// be disabled.
		myWebView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_MOVE blocks scrolling for non-scrollable widgets; returning
				// false leaves every other event to the WebView. This replaces the listener that
				// KeyboardFix set on the same view, since a view holds one touch listener.
				return (event.getAction() == MotionEvent.ACTION_MOVE && !scrollable) ? true
						: false;
			}
		});
		this.requestFocus(View.FOCUS_DOWN);
		// Focus is requested on down and up so that the view can take key input; returning false
		// lets the touch continue to scrolling and children.
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
				}
				return false;
			}

		});

	}

	/**
	 * RSS constructor: with bWebContent false the article is rendered at once; with true only the
	 * settings are prepared and nothing is loaded, as Data.sLink is only logged. m_Context and
	 * oldURL stay unset here.
	 */
	public WidgetHTML2(final Context context, SaxParserRSSData Data,
					   String styleCSSURL, Boolean bWebContent, String initialString) {
		super(context, initialString);
		mHeaderLayout.mPullLabel = initialString;

		mHeaderLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mHeaderLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Pull-down-to-update");

		mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mFooterLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		Log.d(tag, "Constructor (Context context, SaxParserRSSData Data, String styleCSSURL, Boolean bWebContent)");

		myWebView = getRefreshableView();
		myWebView.setHorizontalScrollBarEnabled(false);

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
			Log.d(tag, "Data.sLink: " + Data.sLink);

		}

		this.requestFocus(View.FOCUS_DOWN);
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
				}
				return false;
			}

		});

	}

	/**
	 * Same as the RSS constructor above, but it also keeps the widget in m_conf for the link
	 * listener and starts oldURL empty.
	 */
	public WidgetHTML2(final Context context, SaxParserRSSData Data,
					   String styleCSSURL, Boolean bWebContent, String initialString,
					   SaxParserConfigData.Page.Widget conf) {
		super(context, initialString);
		m_conf = conf;

		mHeaderLayout.mPullLabel = initialString;

		mHeaderLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mHeaderLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Pull-down-to-update");

		mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mFooterLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		Log.d(tag, "Constructor (Context context, SaxParserRSSData Data, String styleCSSURL, Boolean bWebContent)");

		myWebView = getRefreshableView();
		myWebView.setHorizontalScrollBarEnabled(false);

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
			Log.d(tag, "Data.sLink: " + Data.sLink);

		}

		this.requestFocus(View.FOCUS_DOWN);
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
				}
				return false;
			}

		});

	}

	/**
	 * Minimal constructor: sets m_Context and the WebView settings and clears the cache, but
	 * installs neither the auth client nor the link client.
	 */
	public WidgetHTML2(final Context context, String initialString) {
		super(context, initialString);
		mHeaderLayout.mPullLabel = initialString;

		mHeaderLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mHeaderLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Pull-down-to-update");

		mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mFooterLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		Log.d(tag, "Constructor (Context context)");

		m_Context = context;
		myWebView = getRefreshableView();
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		KeyboardFix(getRefreshableView());
		myWebView.clearCache(true);
	}

	/**
	 * sLink is only logged; the caller must load it.
	 */
	public WidgetHTML2(final Context context, String sLink, String initialString) {
		super(context, initialString);
		mHeaderLayout.mPullLabel = initialString;

		mHeaderLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mHeaderLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		mFooterLayout.mPullLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Pull-down-to-update");

		mFooterLayout.mReleaseLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Release-to-update");

		mFooterLayout.mRefreshingLabel = ((ApplicationMediaGuru) getContext()
				.getApplicationContext()).Translate("Loading");

		Log.d(tag, "Constructor (Context context, String sLink)");

		myWebView = getRefreshableView();

		myWebView.setHorizontalScrollBarEnabled(false);

		SetAuthHandler();

		urlList = new LinkedList<String>();

		KeyboardFix(myWebView);
		oldURL = "";
		Log.d(tag, "Constructor WidgetHTML " + sLink);
		adjustZoom();

		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.getSettings().setJavaScriptEnabled(true);
		Log.d(tag, "loadURL sLink: " + sLink);

	}

	@Deprecated
	public String parseCmdsInHTML(String s) {
		String retString = s;
		String[] queries = new String[1];
		queries[0] = retString;
		String[] ret = CommandHandler.ApplyCommandsStatic(m_Context, queries,
				null);
		retString = ret[0];

		// Get the widget info
		if (widget != null && widget.destinations != null
				&& widget.destinations.size() > 0) {
			// For widgets that specify clickable urls, prepend the href-param
			// with "mg" so the links can be recognized when clicked.
			retString = retString.replaceAll("<a(.*?)href=\"http://",
					"<a$1href=\"mghttp://");
		}

		// {cmd:get_value(npr://page/widget/x/parent)}: replaced with the
		// stored value of the field "page_widget_parent".
		if (retString.indexOf("{cmd:get_value(npr://") != -1) {
			Log.d(tag, "Caught cmd:get_value(npr://");

			// Find the tags to be replaced and locate them. Save each tag in a
			// local string.
			int pos1 = retString.indexOf("{cmd:get_value(npr://");

			String cmd1 = retString.substring(pos1);
			Log.d(tag, "cmd1: " + cmd1);
			int pos2 = cmd1.indexOf("(npr://");
			int pos3 = cmd1.indexOf(")");
			String cmd2 = cmd1.substring(0, pos3 + 2); // This is the exact
			// piece to be replaced.
			String path = cmd1.substring(pos2 + 7, pos3);

			Log.d(tag, "cmd2: " + cmd2);
			Log.d(tag, "path: " + path);

			// Analyze the path to get the field containing the desired value.
			String[] strPars = path.split("/");

			String pageId = strPars[0];
			String widgetId = strPars[1];
			// The index is clamped for short paths: "p1/w2" gives parentId "w2" and the field
			// "p1_w2_w2".
			String parentId = strPars[Math.min(3, strPars.length - 1)];

			// Build the string of the field from which to get the desired
			// value.
			String field = pageId + "_" + widgetId + "_" + parentId;

			Log.d(tag, "field to get: " + field);

			if (m_Context == null) {
				Log.d(tag, "context was null");
			}
			En_contentsManager myManager = new En_contentsManager(m_Context);
			En_Content myContent = myManager.getRow(field);
			if (myContent != null) {
				String source = myContent.getBody();
				Log.d(tag, "source: " + source);
				// A missing row removes the placeholder instead of leaving it in the page.
				retString = retString.replace(cmd2, source);
			} else {
				retString = retString.replace(cmd2, "");
			}

			myManager.close();


		}

		// {cmd:get_value(url,field)}: replaced with the stored value of the
		// given field.
		if (retString.indexOf("{cmd:get_value") != -1) {
			Log.d(tag, "Caught cmd:get_value");


			// Match the tags to be replaces with regexp. "m" will contain the
			// entire match,
			// m.group(1) the test URL
			// m.group(2) the field used to identify the stored content.
			En_contentsManager myManager = new En_contentsManager(m_Context);

			Pattern p = Pattern.compile("\\{cmd:get_value\\((.*?),(.*?)\\)\\}");
			Matcher m = p.matcher(retString);
			while (m.find()) {
				String field = m.group(2);
				En_Content myContent = myManager.getRow(field);
				if (myContent != null) {
					String source = myContent.getBody();
					Log.d(tag, "replacing " + m.group(0) + " with " + source);
					retString = retString.replace(m.group(0), source);
				} else {
					retString = retString.replace(m.group(0), "");
				}
			}
			myManager.close();

		}

		Log.d(tag, "retString is now string is: " + retString);

		// {cmd:getTableAsHTML(http://link/to/reference/table, extId, html_text)}:
		// the html text is repeated for each row referenced by the table,
		// with {field_name} replaced by the row's values.
		if (retString.indexOf("{cmd:getTableAsHTML") != -1) {
			Log.d(tag, "parseCmdsInHTML -> getTableAsHTML");
			int index1 = retString.indexOf("{cmd:getTableAsHTML");
			String cmd = retString.substring(index1);
			String[] strPars = cmd.split(",");
			String refURL = strPars[0];
			String extId = strPars[1];

			int index2 = refURL.indexOf("http");
			refURL = refURL.substring(index2);

			String myHTMLString = strPars[2];

			myHTMLString = myHTMLString.substring(1,
					myHTMLString.indexOf("</body>") - 2);

			En_contentsManager myManager = new En_contentsManager(m_Context);
			ArrayList<En_Content> theList = new ArrayList<En_Content>();
			ArrayList<String> idList = myManager
					.getListOfIdsFromRefUrl(refURL);
			String valueString = "";
			// For each id found in the reference table, one copy of the template is appended and
			// its {title} fields are filled with that id's rows. Replacement runs over the whole
			// accumulated string, so a field left open in an earlier copy is filled by a later id.
			for (String anId : idList) {
				valueString += myHTMLString;
				theList = myManager.getRowsWithExtId(anId);
				for (En_Content anItem : theList) {
					String field = "{" + anItem.getTitle() + "}";
					String value = anItem.getBody();

					valueString = valueString.replace(field, value);
				}
			}

			// The repeated rows replace the entire string, so the text around the placeholder is
			// not kept.
			retString = valueString;

			myManager.close();
		}

		if (retString.indexOf("input type=\"camera\"") != -1) {
			Log.d(tag, "parseCmdsInHTML. Caught: input type=\"camera\"");
			String inputtypetemp = retString;
			inputtypetemp = inputTypeCamera(inputtypetemp);
			retString = inputtypetemp;
		}


		Log.d(tag, "returned string is: " + retString);
		return retString;
	}

	private String inputTypeCamera(String htmlcamera) {

		Log.d(tag, "inputTypeCamera()");

		// Replace the camera input tag with a button that picks an image and
		// a hidden input field.

		int startpos = htmlcamera.indexOf("<input type=\"camera\"");

		// Cut off everything before the camera input tag.
		String cutstring = htmlcamera.substring(startpos, htmlcamera.length());

		String findname = "name=\"attachment\"";

		// If the name attribute is absent, the 40-character window starts at the tag itself.
		startpos = Math.max(cutstring.indexOf(findname), 0);

		String endit = cutstring.substring(startpos, Math.min(startpos + 40, cutstring.length()));

		int endpos = 0;

		// The tag ends after "</input>" (8 characters) when that appears in the window, otherwise
		// after the first "/>" (2 characters). For example, <input type="camera"
		// name="attachment"/> ends after "/>".
		if (endit.contains("</input>")) {
			startpos = cutstring.indexOf("</input>");
			endpos = startpos + 8;
		} else {
			startpos = cutstring.indexOf("/>");
			endpos = startpos + 2;

		}

		// The complete camera input tag.
		String checkstring = cutstring.substring(0, endpos);

		String name = "attachment";
		String testname = name;
		String newurl = "loadImage";
		String camerafile2 = "\"file:///android_asset/camerabutton.png\"";
		String firstString = "<a href=\"npr://camera//pickimage\">";
		String secondString = "<img src=" + camerafile2 + " /></a>"
				+ "<input type=\"hidden\" name=\"" + testname + "\" value=\""
				+ newurl + "\"/></input>";

		System.out.println("firstString&secondString \n: " + firstString + secondString);

		// replace changes every occurrence of the exact tag text, not only the first.
		String changedString = htmlcamera.replace(checkstring, firstString
				+ secondString);

		return changedString;

	}

	/**
	 * Static, so one listener is shared by every instance, and the last SetOnLinkListener call
	 * wins.
	 */
	static LinkClicked myLinkClickHandler = null;

	public static void SetOnLinkListener(LinkClicked lc) {
		myLinkClickHandler = lc;
	}

	public LinkClicked getMyLinkClickHandler() {
		return myLinkClickHandler;
	}

	public interface LinkClicked {
		boolean OnLink(String sUrl, SaxParserConfigData.Page.Widget conf);
	}

	/**
	 * Answers HTTP auth requests with the configured login credentials for hosts the global config
	 * accepts as login hosts, and cancels all others.
	 */
	void SetAuthHandler() {
		myWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
												  HttpAuthHandler handler, String host, String realm) {
				SaxParserConfigData.Global g = ((ApplicationMediaGuru) getContext()
						.getApplicationContext()).GetConf().global;
				if (g.IsLoginHost(host))
					handler.proceed(g.loginUser, g.loginPassword);
				else
					handler.cancel();
			}
		});
	}

	/**
	 * Acts only with exactly one source. The JSON feed is read from contentURL with a position
	 * that is 1-based in config and made 0-based here (position 1 becomes 0). The item template is
	 * filled once per item, and the joined items plus the cached CSS are put into the document
	 * template, which is loaded as data.
	 */
	public void InitOpenContent(Context context,
								SaxParserConfigData.Page.Widget conf) {
		if (conf.sources.size() == 1) {
			Log.d(tag, "InitOpenContent. Valid number of sources for OpenContent widget!");

			SaxParserConfigData.Page.Widget.Source soc = conf.sources
					.getFirst();

			widget = conf;

			JSONParserOpenContent jp = new JSONParserOpenContent(
					NetworkUtil.getByteStream(soc.contentURL),
					((ApplicationMediaGuru) context.getApplicationContext())
							.GetConf().global.loginURL,
					soc.position.intValue() - 1, soc.limit);
			String sDataString = "";

			for (SaxParserRSSData data : jp.getData()) {
				try {
					InputStream is;
					is = context.getAssets()
							.open("opencontent-item-template.txt");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					String text = new String(buffer);
					text = text.replace("#headline#", data.sTitle);
					text = text.replace("#leadin#", data.sDescription);
					text = text.replace("#body#", data.sContent);
					text = text.replace("#image#", data.sImageUrl);
					sDataString = sDataString + text;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			myWebView.getSettings().setJavaScriptEnabled(true);
			adjustZoom();
			setUserAgent();
			try {
				InputStream is;
				is = context.getAssets().open(
						"opencontent-document-template.txt");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String text = new String(buffer);
				text = text.replace("#cssdata#",
						CssCache.GetCachedCSS(soc.styleCSSURL)).replace("#content#",
						sDataString);
				// With a null base URL the page has no origin for its relative links; "" is the
				// history URL.
				myWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", "");
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			Log.d(tag, "InitOpenContent. Invalid number of sources for OpenContent widget!");
		}
	}

	/**
	 * Prepares an HTML widget but loads nothing itself; the content comes from
	 * ReadWebPageAsyncTask, started in onAttachedToWindow or by the context button.
	 * reloadCompleted is set even when the source count is wrong.
	 */
	public void InitWebContent(SaxParserConfigData.Page.Widget conf) {

		if (conf.sources.size() != 1) {
			Log.d(tag, "InitWebContent. Invalid number of sources for HTML widget!");
		} else {
			Log.d(tag, "InitWebContent. Valid number of sources for HTML widget!");
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			m_conf = conf;
			myWebView.getSettings().setLoadWithOverviewMode(true);

			widget = conf;
			setUserAgent();
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			SaxParserConfigData.Page.Widget.Source[] sourceListCopy = m_conf.getSources();
			Log.d(tag, "ContentURL: " + conf.sources.getFirst().contentURL
					+ ", " + sourceListCopy[0].contentURL);
			myWebView.setWebViewClient(m_wvc);
			/**
			 * Lets the context button take the user back to the home page.
			 */
			conf.contextButtonOverride = new SaxParserConfigData.Page.Widget.ContextOverride() {
				public void OnClick() {
					m_bAtHome = true;
					SaxParserConfigData.Page.Widget.Source[] sourceListCopy = m_conf.getSources();
					Log.d(tag, "contextButtonOverride.OnClick");
					new ReadWebPageAsyncTask().execute(sourceListCopy[0].contentURL);
				}

				public Boolean IsEnabled() {
					return !m_bAtHome;
				}

				public Bitmap GetIcon() {
					return BitmapFactory.decodeResource(WidgetHTML2.this
							.getResources(), R.drawable.btn_context_up);
				}
			};
		}

		Log.v(tag, "InitWebContent completed, set reloadCompleted to true");
		reloadCompleted = true;
	}

	/**
	 * Renders an article from RSS fields with the cached CSS. The date header appears only for
	 * years after 2000, and the body falls back to the description when the content is empty.
	 */
	public void InitRssArticle(SaxParserRSSData Data, String styleCSSURL) {
		String m_ArticleCSS = CssCache.GetCachedCSS(styleCSSURL);
		myWebView.setWebViewClient(m_wvc);
		Log.d(tag, "GenCard InitRSSArticle");
		myWebView.loadDataWithBaseURL(
				null,
				"<HTML><HEAD><STYLE>"
						+ m_ArticleCSS
						+ "</STYLE></HEAD>"
						+ "<BODY><H1>"
						+ Data.sTitle
						+ "</H1>"
						+ (Data.m_calendar.get(Calendar.YEAR) > 2000 ? ("<H6>" + Data
						.getFormattedDate(true) + "</H6>") : "")
						+ "<P>"
						+ (Data.sContent.equals("") ? Data.sDescription
						: Data.sContent) + "</P>" + "<H5>" + Data.sAuthor
						+ "</H5></BODY></HTML>", "text/html", "utf-8", null);
		Log.d(tag, "InitRssArticle. Scrolling to 0, 0");
		// Scrolls the pull-to-refresh container back to the top for each new article.
		this.scrollTo(0, 0);

		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	/**
	 * Re-enables async page reading and reloading after the given delay.
	 *
	 * @param ms
	 */
	protected void sleepThenSetBools(final int ms) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(tag, "GenCard.sleepThenSetBools!");
				shouldReadWebPageAsync = true;
				reloadCompleted = false;

			}
		});
		thread.start();

	}

	boolean asyncDone;


	/**
	 * The WebView keeps its default agent unless the widget gives a non-empty one.
	 */
	private void setUserAgent() {
		Log.v(tag, "setUserAgent!");
		if (widget != null && widget.userAgent != null) {
			Log.v(tag, "setUserAgent. widget.userAgent has values, setting it to: "
							+ widget.userAgent);
			if (!widget.userAgent.equalsIgnoreCase("")) {
				myWebView.getSettings().setUserAgentString(widget.userAgent);
			}
		}

	}

	@Override
	protected void onAttachedToWindow() {
		Log.d(tag, "The url in onAttachedToWindow is " + myWebView.getUrl());
		if (widget != null && widget.sources != null) {
			Log.v(tag, "onAttachedToWindow: loadURL contentURL");
			ReadWebPageAsyncTask task = new ReadWebPageAsyncTask();
			String[] urlToParse = new String[1];
			urlToParse[0] = widget.sources.getFirst().contentURL;
			task.execute(urlToParse);
		}

		if (forceReload == true && !reloadCompleted) {
			Log.v(tag, "onAttachedToWindow: forceReload==TRUE. Reloading / executing myWebView.reload().");
			Log.d(tag, "GenCard Refresh 2");
			myWebView.reload();
		} else {
			Log.v(tag, "onAttachedToWindow: forceReload==FALSE. Won't reload.");
		}

		if (widget != null && widget.zoomLevel != null) {
			Log.d(tag, "onAttached: widget.zoomLevel was NOT null! calling adjustZoom!");
			adjustZoom();
		}

		super.onAttachedToWindow();
	}

	/**
	 * An initial scale of 0 keeps the WebView's default fit-to-screen scale. A level below 0.1
	 * keeps that default; otherwise the scale is 100 minus the level in percent, so a level of
	 * "0.25" gives 25 and an initial scale of 75. zoomLevel must parse as a double.
	 */
	private void adjustZoom() {
		zoomHasBeenAdjusted = true;
		Log.d(tag, "adjustZoom(). widget.zoomLevel: " + (widget == null ? null : widget.zoomLevel));
		// Make sure zoom is enabled.
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setLoadWithOverviewMode(true);

		// Reset the scale.
		myWebView.setInitialScale(0);

		// A view built from an article or a link has no widget, and keeps the fitting scale
		if (widget != null && widget.zoomLevel != null && widget.zoomLevel.length() > 0) {
			double level = Double.parseDouble(widget.zoomLevel);


			if (level < 0.1) {
				Log.d(tag, "Adjust zoom. Zoom was 0, setting \"scale to fit\"");
			} else {
				Log.d(tag, "Adjust zoom. Zoom was greater than 0.0, setting the zoom level.");

				int zoom = (int) (level * 100);
				// Use wide viewport so the initial scale is applied.
				myWebView.getSettings().setUseWideViewPort(true);
				Log.d(tag, "zoom for widget: " + widget.name + " is: " + zoom + "%.");
				myWebView.setInitialScale(100 - zoom);
			}
		}
	}


	/**
	 * Each flag is true only for "yes" in any letter case; any other value turns it off.
	 * Pull-to-refresh is switched on refreshView, which must already be assigned.
	 */
	private void setBoolsForWidgetHTML2(SaxParserConfigData.Page.Widget _widget) {

		if (_widget.getForceReload().equalsIgnoreCase("yes")) {
			forceReload = true;
		} else {
			forceReload = false;
		}

		if (_widget.getScrollable().equalsIgnoreCase("yes")) {
			scrollable = true;
		} else {
			scrollable = false;
		}

		if (_widget.getPullDownToReload().equalsIgnoreCase("yes")) {
			pullDownToReload = true;
			refreshView.setPullToRefreshEnabled(true);
		} else {
			pullDownToReload = false;
			refreshView.setPullToRefreshEnabled(false);
		}
		Log.v(tag, "setBoolsForWidgetHTML2. forceReload? " + forceReload
				+ ". scrollable? " + scrollable + ". pullDownToReload? "
				+ pullDownToReload + ".");

	}

	/**
	 * Requests focus on touch down and up so that input fields in the page can take the soft
	 * keyboard; returning false leaves the touch to the WebView.
	 */
	public static void KeyboardFix(WebView Target) {
		Target.requestFocus(View.FOCUS_DOWN);

		Target.setOnTouchListener(new View.OnTouchListener() {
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

	public void loadBlankUrl() {
		myWebView.loadUrl("about:blank");

	}

	/**
	 * An asynctask used to get the content of a web page. This is used when
	 * dynamic content is used.
	 */
	class ReadWebPageAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Final HTML after command expansion, or the raw response when no expansion is needed.
		 */
		String parsedResult;
		/**
		 * Command-expanded URL, shared between doInBackground and onPostExecute.
		 */
		String url;

		@Override
		protected void onPreExecute() {
			// Needs widget and m_Context, which only the widget constructor sets together. An
			// empty progressImage shows a ProgressDialog; otherwise a SHOW broadcast is sent, and
			// onPostExecute sends the matching DISMISS broadcast.
			if (widget.progressImage.equalsIgnoreCase("") || widget == null) {
				m_Progress = ProgressDialog.show(m_Context, null,
						((ApplicationMediaGuru) getContext()
								.getApplicationContext()).Translate("Loading")
								+ "...");
			} else {
				Log.d(tag, "Sending broadcast to ActivityMediaGuru to create GifWebViewActivity");
				Intent intent = new Intent("android.intent.action.SHOW");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("message", "show");
				m_Context.sendBroadcast(intent);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			String response = "";

			url = arg0[0];
			String[] urlarray = new String[1];
			urlarray[0] = url;
			String[] parsedURL = CommandHandler.ApplyCommandsStatic(
					m_Context, urlarray, null);
			url = parsedURL[0];
			Log.v(tag, "Started reading webPage ASYNC: " + url);

			// Both branches fetch url. The first branch, taken when url differs from both oldURL
			// and the first source URL, also records url in oldURL and expands its commands again
			// before fetching.
			if (!oldURL.equals(url)
					&& !url.equals(widget.sources.get(0).contentURL)) {

				Log.d(tag, "GenCard.if 1 " + oldURL + ", " + url);

				if (!(oldURL.equals(url))) {

					oldURL = url;

					Log.d(tag, "GenCard.Click 1 " + url);

					String[] urlarrayClick = new String[1];
					urlarrayClick[0] = url;
					parsedURL = CommandHandler.ApplyCommandsStatic(m_Context,
							urlarrayClick, null);

					url = parsedURL[0];
					Log.d(tag, "GenCard.Click 1.2" + url);

					String newUrl = url;
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(newUrl);

					try {
						HttpResponse execute = client.execute(httpGet);
						InputStream content = execute.getEntity().getContent();

						BufferedReader buffer = new BufferedReader(
								new InputStreamReader(content));
						String s = "";
						while ((s = buffer.readLine()) != null) {
							response = response + s + "\n";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.d(tag, "GenCard.else 1");
				}
			} else {
				Log.d(tag, "GenCard.Source 1");
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);

				try {
					HttpResponse execute = client.execute(httpGet);
					InputStream content = execute.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						response = response + s + "\n";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			Log.d(tag, "GenCard.response " + response);
			return response;

		}

		@Override
		protected void onPostExecute(String result) {

			Log.v(tag, "ReadWebPageAsyncTask is done reading.");


			// Must mirror the choice made in onPreExecute: dismiss the dialog or send the DISMISS
			// broadcast.
			if (widget.progressImage.equalsIgnoreCase("")) {
				m_Progress.dismiss();
			} else {
				Log.d(tag, "Sending broadcast to (finish) GifWebViewActivity");

				Intent intent = new Intent("android.intent.action.DISMISS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("message", "dismiss");
				m_Context.sendBroadcast(intent);

			}

			String[] parsedURLarray = new String[1];
			parsedURLarray[0] = url;
			String[] parsedURL = CommandHandler.ApplyCommandsStatic(
					m_Context, parsedURLarray, null);
			url = parsedURL[0];

			// Content with commands or a camera input is parsed and loaded as
			// data, otherwise the url is loaded directly.
			if (result.contains("cmd:")
					|| result.contains("input type=\"camera\"")) {
				CommandHandler handler = new CommandHandler();
				handler.m_Callback = new CommandHandler.CallbackInterface() {

					public void CommandFinished(String[] Results, Object extra) {
						parsedResult = Results[0];
						Log.d(tag, "CommandHandler.CommandFinished");
						Log.d(tag, "parsedResult onPostExecute: " + parsedResult);

						parsedResult = parseCmdsInHTML(parsedResult);
						Log.d(tag, "Executing loadDataWithBaseURL " + url);
						// Loads only when url differs from oldURL or is the first source URL, so
						// the home page loads on every run.
						if (!(oldURL.equals(url))
								|| (url.equals(widget.sources.get(0).contentURL))) {
							oldURL = url;

							Log.d(tag, "GenCard.source 3");

							// url serves as both base and history URL, so relative links resolve
							// against it; a null MIME type defaults to text/html.
							myWebView.loadDataWithBaseURL(url, parsedResult, null,"utf-8", url);
						} else {
							Log.d(tag, "GenCard.Else 3");
						}
						sleepThenSetBools(250);

					}

				};
				String[] toHand = new String[1];

				toHand[0] = result;
				handler.ApplyCommands(m_Context, toHand, null);

			} else {
				parsedResult = result;

				Log.d(tag, "GenCard.Loading the url without any parsing!" + url);

				if (!(oldURL.equals(url))
						|| (url.equals(widget.sources.get(0).contentURL))) {
					Log.d(tag, "GenCard.source 2");

					oldURL = url;

					myWebView.loadUrl(url);
				} else {
					Log.d(tag, "GenCard.else 2");
				}
				sleepThenSetBools(250);
			}
			Log.v(tag, "Async result: " + parsedResult);

			sleepThenSetBools(250);
		}
	}

	/**
	 * Pulling down reloads the WebView's current page directly, without running
	 * ReadWebPageAsyncTask.
	 */
	private final PullToRefreshBase.OnRefreshListener defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener() {
		public void onRefresh() {
			 Log.d(tag, "Refresh 1");
			myWebView.reload();
		}
	};
}
