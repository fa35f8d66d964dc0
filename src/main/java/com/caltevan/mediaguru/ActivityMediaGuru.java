/*
 * Runs the app's single screen. A splash dialog stays up while a background task loads the
 * configuration and language file through the application object. The task then builds a tab bar
 * of icon radio buttons and opens the configured start page. Navigation runs through SetupWidget:
 * it creates a widget's view once, updates the activeWidget stack (index 0 is the widget on
 * screen), records the widget's source URL as a content row, places the view in pageContent, and
 * restyles the navigation bar, tab bar and context button. Tab icons, navigation, contact and
 * context buttons, the back key and links reported by widgets all end in SetupWidget or in an
 * outside intent. Camera and gallery results come back through onActivityResult.
 */
package com.caltevan.mediaguru;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.WidgetStackMode;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.WidgetTransition;
import com.caltevan.mediaguru.SAX.SaxParserSyncXML;
import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import se.lindab.taksystem2.R;

@SuppressLint("InlinedApi")
@SuppressWarnings("deprecation")
public class ActivityMediaGuru extends ActivityGroup implements SetupWidgetInterface {

	/**
	 * Set to the camera's output file just before the capture intent starts, or to the URI a
	 * gallery pick returns. onActivityResult and mail attachments read it, and the saved instance
	 * state carries it across recreation.
	 */
	Uri mCapturedImageURI = null;
	/**
	 * Rebuilt on every animated transition in SetupWidget; the Runnable posted there reads this
	 * field to flip to the new widget.
	 */
	public ViewFlipper vf;
	
	/**
	 * Holds the current widget's view. Assigned only after loading succeeds, so it is null while
	 * the splash is up.
	 */
	RelativeLayout pageContent;
	RelativeLayout pageNavigation;
	HorizontalScrollView iconLayout;
	/**
	 * Visible only when the current page has a widget found under "Advertisment", and then filled
	 * from that widget.
	 */
	WidgetHTML adWidget;
	Button btnContact;
	ImageButton btnContext;
	RadioGroup iconGroup;
	Dialog m_SplashScreen;
	View contactView;
	/**
	 * Always equal to this; inner classes pass it to the content manager and to the static widget
	 * setters.
	 */
	ActivityMediaGuru m_This;
	LinkListener myLinkListener;
	PageChangeListener myPageChangeListener;
	SaxParserConfigData conf;
	/**
	 * Stack of shown widgets with the current one at index 0: Push adds at the front, Pop removes
	 * the front, Set leaves a single entry. getLast is the bottom entry, and its parent page is
	 * used as the page for neighbour navigation, contact lookup and tab scrolling. Many handlers
	 * call getFirst, which throws on an empty list, so the stack must hold a widget once the first
	 * page is shown.
	 */
	LinkedList<SaxParserConfigData.Page.Widget> activeWidget;
	/**
	 * activePage, widget and actWidget are all overwritten by each SetupWidget call. onKeyDown
	 * reads actWidget and activePage, and StartGifResponseReceiver reads widget.
	 */
	SaxParserConfigData.Page activePage;
    SaxParserConfigData.Page.Widget widget;
	SaxParserConfigData.Page.Widget actWidget;
	/**
	 * Set by the splash dismiss listener. ApplicationLoadTask checks it between retries and stops
	 * loading when it is true.
	 */
	Boolean m_bAbortLoad = false;
	
	/**
	 * Registered in onCreate for the "android.intent.action.SHOW" action and unregistered in
	 * onDestroy.
	 */
	BroadcastReceiver receiver;
	/**
	 * Non-null only while push registration runs: onPostExecute clears it, and onDestroy cancels
	 * it if it is still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	static final String tag = "ActivityMediaGuru";

	Context context;
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	Log.d(tag, "ActivityMediaGuru.onSaveInstanceState");
    	// The camera may outlive this activity; its photo's URI comes back with the new one
    	outState.putParcelable("capturedImageURI", mCapturedImageURI);
    }
	
	/**
	 * Restores the captured-image URI, optionally starts push registration, shows the splash,
	 * registers the SHOW receiver and starts the load task. The main layout is set later, in that
	 * task's onPostExecute.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// A window feature must be requested before any content view is set, so this comes ahead
		// of super.onCreate and the splash setup.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		m_This = this;
		
		if(savedInstanceState!=null)
		{
			Log.d(tag, "has a savedInstanceState");
			mCapturedImageURI = savedInstanceState.getParcelable("capturedImageURI");
		}
		else
			Log.d(tag, "NOT has a savedInstanceState");
		
		// Push setup runs only when the enabledpush string resource is exactly "yes" and the
		// device runs API level 15 or later.
		if(getResources().getString(R.string.enabledpush).equals("yes"))
		{
			if(Build.VERSION.SDK_INT>=15)
			{
				//PUSH
				//GCM
				GCMRegistrar.checkDevice(this);
				// checkNotNull throws only when its first argument is null, and a string literal
				// is passed here.
				checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
				GCMRegistrar.checkManifest(this);
				final String deviceToken = GCMRegistrar.getRegistrationId(this);
				// mHandleMessageReceiver is registered only on this path, which is why onDestroy
				// guards its unregistering with try/catch.
				registerReceiver(mHandleMessageReceiver, new IntentFilter("com.caltevan.mediaguru.DISPLAY_MESSAGE"));
			
				final ActivityMediaGuru guru = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                     // Register on our server
                     String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                     ServerUtilities.register(guru, uuid);
                     return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                     mRegisterTask = null;
                    }

				};
		   
	            // execute AsyncTask
	            mRegisterTask.execute(null, null, null);
	        }
		}

		context = getApplicationContext();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
 
		// OpenGL ES 2.0 support is checked but nothing depends on it
		if (supportsEs2) {
		}
		
	    // splash.png is written into the files directory by the load task, so on the first start
	    // decodeFile returns null and the ImageView stays empty.
	    Bitmap splash = BitmapFactory.decodeFile(this.getFilesDir()+"/splash.png");
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(splash);
		if(splash!=null){
			// Pixel (1,1) of the splash gives the background colour, so the space around the
			// centred image matches the image's edge.
			iv.setBackgroundColor(splash.getPixel(1, 1));
		}
		
		m_SplashScreen = new Dialog(this, R.style.SplashScreen);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		RelativeLayout rl = new RelativeLayout(this);
		// The id 777 lets onProgressUpdate find this layout inside the dialog when it adds the
		// spinner.
		rl.setId(777);
		rl.addView(iv, lp);
		m_SplashScreen.setContentView(rl, lp);
		// If the user dismisses the splash before loading ends, the abort flag is set and the
		// activity finishes. onPostExecute clears this listener before closing the splash itself,
		// so a normal close does not trigger it.
		m_SplashScreen.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_bAbortLoad = true;
				finish();
			}
		});
		m_SplashScreen.show();
		
		// REGISTER BROADCAST
		IntentFilter filter = new IntentFilter("android.intent.action.SHOW");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new StartGifResponseReceiver();
		registerReceiver(receiver, filter);
		// Loading starts only after the splash is showing, so progress updates always have the
		// dialog's layout to add to.
		new ApplicationLoadTask().execute();		
	}
	
    /**
     * Returns true once both the configuration and the language are loaded, and false only when
     * the abort flag stops a retry loop. Downloads of icons, progress images, splash and language
     * XML happen on the worker thread; all view work happens in onProgressUpdate and
     * onPostExecute.
     */
    private class ApplicationLoadTask extends AsyncTask<Integer, Integer, Boolean> 
    {
      /**
       * Shown only when splash.png is not stored yet, which is the case on the first run;
       * onPostExecute dismisses it if it is showing.
       */
      private final ProgressDialog dialog = new ProgressDialog(ActivityMediaGuru.this);
      
      protected void onPreExecute() 
      {
          // Lack of a connection only produces a toast; loading still goes on and the retry loops
          // below keep trying.
          if (!((ApplicationMediaGuru)getApplicationContext()).checkInternetConnection(1)) 
          	Util.showToast(getApplicationContext(), "No internet connection!", Util.Toast_DisplayTime.LONG);
          
          if(!fileExistance("splash.png")){
          	this.dialog.setMessage("Installation..");
          	this.dialog.show();
          }      
      }

      protected Boolean doInBackground(final Integer... args) 
      {
          // LoadConf is retried with a 1 ms pause until it returns true. Each failed attempt
          // publishes -1 so the spinner appears, and an abort returns false. An interrupt is
          // swallowed and the loop continues.
          while(!((ApplicationMediaGuru)getApplicationContext()).LoadConf())
          {
        	  if(m_bAbortLoad)
        		  return false;
        	  try
        	  {
        		  publishProgress(-1);
        		  java.lang.Thread.sleep(1);
        	  }catch(InterruptedException e) {}
          }
          conf = ((ApplicationMediaGuru)getApplicationContext()).GetConf();
          // Only each page's first widget has its progress image fetched. get(0) requires every
          // page to have at least one widget at this point.
          for(SaxParserConfigData.Page page : conf.pages)
          {
				NetworkUtil.SaveToFile(getBaseContext(), page.iconURL, "", false, false);
				SaxParserConfigData.Page.Widget w = page.widgets.get(0);
				if(!w.progressImage.equalsIgnoreCase("")){
					NetworkUtil.SaveToFile(getBaseContext(), w.progressImage, "", false, false);
				}
          }
          // Stored under the fixed name splash.png, so onCreate can show it on the next start and
          // fileExistance stops showing the install dialog.
          NetworkUtil.SaveToFile(getBaseContext(), conf.global.splashScreen, "splash.png", false, true);
          
          // Uses the configured language URL when it is non-null and non-empty, otherwise the
          // bundled asset languageXML_sv.xml; both are stored as languageXML.xml.
          if(conf.global.languageXML!=null){
        	  if((conf.global.languageXML.length()>0)){
        		  NetworkUtil.SaveToFile(getBaseContext(), conf.global.languageXML, "languageXML.xml", true, false);
        	  }else{
        		  NetworkUtil.SaveToFile(getBaseContext(), "file:///android_asset/languageXML_sv.xml", "languageXML.xml", true, false);
        	  }
          }else{
        	  NetworkUtil.SaveToFile(getBaseContext(), "file:///android_asset/languageXML_sv.xml", "languageXML.xml", true, false);
          }
          
          // Retried once a second until it succeeds, because the GUI built in onPostExecute and
          // InflateWidget uses Translate.
          while(!((ApplicationMediaGuru)getApplicationContext()).LoadLanguage())
          {
        	  //language file should be loaded before setting up the gui.
        	  try
        	  {
	    		  if(m_bAbortLoad) return false;
	    		  publishProgress(-1);
	    		  java.lang.Thread.sleep(1000);
        	  }catch(InterruptedException e) {}
          }
          return true;
      }
	  protected void onProgressUpdate(final Integer... args) 
	  {
		  // -1 is the only value ever published. The lookup of id 888 makes sure only one spinner
		  // is added, however many retries report progress.
		  if(args[0]==-1 && m_SplashScreen.findViewById(888)==null)
		  {
			  RelativeLayout rl = (RelativeLayout)m_SplashScreen.findViewById(777);
			  ProgressBar overlayProgressbar = new ProgressBar(ActivityMediaGuru.this, null, android.R.attr.progressBarStyleLarge);
			  overlayProgressbar.setId(888);
			  overlayProgressbar.setIndeterminate(true);
			  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			  lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			  rl.addView(overlayProgressbar, lp);
		  }
	  }
	  /**
	   * On false nothing is built; that result only comes from an abort, and the dismiss listener
	   * has already finished the activity.
	   */
	  protected void onPostExecute(final Boolean success) 
	  {
	      if (success)
	      {
	    	  conf = ((ApplicationMediaGuru)getApplicationContext()).GetConf();
  	
	    	  myPageChangeListener = new PageChangeListener();
	    	  myLinkListener = new LinkListener();
	    	  activeWidget = new LinkedList<SaxParserConfigData.Page.Widget>();

	    	  // The main layout is set behind the splash dialog, which stays on top until it is
	    	  // cancelled below.
	    	  setContentView(R.layout.main);
	    	  pageContent = (RelativeLayout) findViewById(R.id.contentLayout);
	    	  pageNavigation = (RelativeLayout) findViewById(R.id.navigationLayout);
	    	  iconGroup = (RadioGroup) findViewById(R.id.iconGroup);
	    	  iconLayout = (HorizontalScrollView) findViewById(R.id.iconLayout);
	    	  adWidget =  (WidgetHTML) findViewById(R.id.adWidget);
    	  
	    	  final ImageButton btnForward = (ImageButton) findViewById(R.id.buttonNavigationForward);
	    	  final ImageButton btnBack = (ImageButton) findViewById(R.id.buttonNavigationBack);
	    	  btnContact = (Button) findViewById(R.id.buttonContact);
	    	  btnContext = (ImageButton) findViewById(R.id.buttonContext);
    	  
	    	  btnForward.setOnClickListener(myPageChangeListener);
	    	  btnBack.setOnClickListener(myPageChangeListener);
	         
	    	  // These static setters route links and setup requests from widgets created later to
	    	  // this activity's listener and SetupWidget.
	    	  WidgetHTML4.SetOnLinkListener(myLinkListener);
	    	  WidgetRSSHTML.SetOnLinkListener(myLinkListener);
	    	  WidgetRSS.SetSetupWidgetInterface(m_This);
	    	  MapsActivity.SetSetupWidgetInterface(m_This);
	    	  MapsActivity.SetOnLinkListener(myLinkListener);
    	  
	    	  btnContact.setOnClickListener(new ContactButtonClicked());
	    	  btnContext.setOnClickListener(new ContextButtonClicked());

	    	  // The default Authenticator is process-wide. It supplies the configured user and
	    	  // password only for hosts that IsLoginHost accepts, and null for any other host.
	    	  Authenticator.setDefault(new Authenticator() {
	    	  	    protected PasswordAuthentication getPasswordAuthentication() {
	    	  	        if (!conf.global.IsLoginHost(getRequestingHost()))
	    	  	        	return null;
	    	  	        return new PasswordAuthentication(conf.global.loginUser, conf.global.loginPassword.toCharArray());
	    	  	    }
	    	  	});
	         
	         // *******
	         // Setting up the GUI
	         // *******
	         
	         // LOAD SEPARATE WIDGETS
         for(Page page:conf.pages)
         {
        	 // Widgets whose enabled value is "tablet" are removed. The loop runs backwards so a
        	 // removal never shifts an index still to be visited; for [A, tabletB, C], i=2 keeps
        	 // C, i=1 removes B and i=0 keeps A.
        	 page.SeparateWidgets(getResources().getStringArray(R.array.SpecialWidgets));
        	 for(int i=page.widgets.size()-1; i>=0; i--)
        	 {
        		 if(page.widgets.get(i).enabled.equals("tablet"))
        		 		page.widgets.remove(i);
        	 }
         }
         // Pages left without widgets are dropped, again backwards. Every remaining page then has
         // a first widget, which PageClick reads with getFirst.
         for(int i=conf.pages.size()-1; i>=0; i--)
         {
        	 if(conf.pages.get(i).widgets.size()==0)
        		 conf.pages.remove(i);
         }
	               	         
	      for(Page page : conf.pages)
	      {
	    	  // **********
	    	  // Create buttons
	    	  // **********
	    	  if(!page.tabBar.equalsIgnoreCase("Off")){
	    		  page.visibleInTabBar = true;
	    	  }
	    	  if(page.visibleInTabBar)
	    	  {
	    		  // The icon file name is derived from iconURL the same way the load task saved
	    		  // it. If no icon file exists, the transparent drawable is used.
	    		  Bitmap icon = BitmapFactory.decodeFile(getFilesDir() + "/"+NetworkUtil.fileNameFromUrl(page.iconURL)); 
	    		  if(icon==null) {
	    			  icon=BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
	    		  }
    		  
	    		  // 64 by 72 dp converted to pixels; at density 2.0 that is 128 by 144 px.
	    		  // ShadedDrawable's size fields are static, so all buttons share them.
	    		  int iIconSizeW = (int)(64*getResources().getDisplayMetrics().density);
	    		  int iIconSizeH = (int)(72*getResources().getDisplayMetrics().density);
	    		  int iIconSizeText = 3;
	    		  ShadedDrawable.width = iIconSizeW;
	    		  ShadedDrawable.height = iIconSizeH;
	    		 
		    	  ShadedRadioButton srb = new ShadedRadioButton(getBaseContext(), page);
	    		  srb.setBackgroundColor(0);
	    		  srb.setMinimumWidth(iIconSizeW);
	    		  srb.setMinimumHeight(iIconSizeH);
	    		  srb.setState(icon, iIconSizeText, page.displayName);
	    		  srb.setOnClickListener(myPageChangeListener);
	    		  // Buttons are added in conf.pages order for pages shown in the tab bar. Code
	    		  // elsewhere picks a child by conf.IconIndex, so that index has to match this
	    		  // insertion order.
	    		  iconGroup.addView(srb, LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    	  }
	      }
	      
	      ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory()  {  
	            public Shader resize(int width, int height) {  
	                // The gradient spans iconGroup's height, not the size passed in. The stops 0,
	                // 0.5, 0.5, 1 give a hard step at the middle: the top half runs 0xFF555555 to
	                // 0xFF333333 and the bottom half 0xFF222222 to 0xFF333333.
	                LinearGradient lg = new LinearGradient(0, 0, 0, iconGroup.getHeight(),  
	                        new int[] {       	  
	        						0xFF555555,0xFF333333,0xFF222222,0xFF333333},  
	                        new float[] { 0, 0.5f, 0.5f, 1 },  
	                        Shader.TileMode.REPEAT);  
	                return lg;  
	            }  
	      };  
	      PaintDrawable p = new PaintDrawable();  
	      p.setShape(new RectShape());  
	      p.setShaderFactory(sf);  
            
	      iconLayout.setBackgroundColor(0xFF000000);
	      iconGroup.setBackgroundDrawable(p);
         
	      /*
	       * 
	       * Activate Main Page
	       * 
	       */
	      m_SplashScreen.setOnDismissListener(null);
	      // The dismiss listener was removed first, so cancelling here does not set the abort flag
	      // or finish the activity.
	      m_SplashScreen.cancel();
	      // displayMode is an index into the page list after empty pages were removed, and it must
	      // be within that list's range.
	      PageClick(conf.pages.get(conf.global.displayMode));
	      if (dialog.isShowing()) {
	          dialog.dismiss();
	      }
	    }
	  }
    }
    
    /**
     * Looks only in the app's private files directory, where NetworkUtil.SaveToFile stores named
     * files such as splash.png.
     */
    public boolean fileExistance(String fname){
	  	File file = getBaseContext().getFileStreamPath(fname);
		return file.exists();   
    }
    
    private void PageClick(Page page)
    {
		String contentURL = "";
    	String sourceUrl = "";
	   	if(!page.widgets.getFirst().sources.isEmpty())
	   		contentURL = page.widgets.getFirst().sources.getFirst().contentURL;
	   	if (contentURL.startsWith("npr://"))
	   	{
	   		if(contentURL.indexOf("&")!=-1)
	   		{
	   			sourceUrl = contentURL.substring(contentURL.indexOf("&")+1);
	   			contentURL = contentURL.substring(0, contentURL.indexOf("&"));
	   		}
	   		Page.Widget wTarget = conf.findWidgetByUrl(contentURL);
	    	if(!sourceUrl.equals("") && wTarget!=null)
	   		{
		    	wTarget.sources.getFirst().contentURL = sourceUrl;
	   		}
	   		SetupWidget(wTarget, WidgetStackMode.Set, WidgetTransition.Pop);
	   	}
	   	else
	   	{
	   		SetupWidget(page.widgets.getFirst(), WidgetStackMode.Set, WidgetTransition.Pop);
	   	}
    }
    
    /**
     * Direction 0 asks the current widget's navOverride for a target and transition. The call
     * below always uses Set, so the stack is reset to the target.
     */
    public void changemypagetest(Page.Widget target){
    	Page.Widget TargetWidget = target;
    	WidgetStackMode mode = WidgetStackMode.Push;
    	WidgetTransition TargetTransition = WidgetTransition.Pop;
		if (activeWidget.getFirst().navOverride!=null)
		{
			mode = activeWidget.getFirst().navOverride.GetStackMode(0);
			TargetTransition = activeWidget.getFirst().navOverride.GetTransition(0);
			TargetWidget = activeWidget.getFirst().navOverride.Get(0);
		}
		if (TargetWidget==null)
		{
			Page oParent = activeWidget.getLast().oParent;
	    }
		SetupWidget(TargetWidget, WidgetStackMode.Set, TargetTransition);
    }
    
    void loadBlankPage(final Page.Widget widgetConf){
    	boolean isHtml = false;
    	if(widgetConf.oView instanceof WidgetHTML4){
    		isHtml = true;
    	}
    }
    
	/**
	 * Looks up the widget for nprDest, writes sURL into its first source, and pushes it with
	 * FromMap, which adds the view without clearing the content. The posted Runnable runs after
	 * layout, when the icon's size is known, and scrolls the tab bar until the icon for the bottom
	 * stack widget's page is on screen.
	 */
	void goToWidgetWithNRPandURL(String nprDest, String sURL){
		Page.Widget wTarget = conf.findWidgetByUrl(nprDest);
		if(wTarget!=null && wTarget!=null)
			wTarget.sources.getFirst().contentURL = sURL;
		
		if(wTarget!=null)
		{
				SetupWidget(wTarget, WidgetStackMode.Push, WidgetTransition.FromMap);
				iconLayout.post(new Runnable() { 
			        public void run() { 

			        	SaxParserConfigData conf = ((ApplicationMediaGuru)getApplicationContext()).GetConf();
			    		 int i = conf.IconIndex(activeWidget.getLast().oParent);
			    		 if(i!=-1){
			    		 	Rect r = new Rect(0, 0, iconGroup.getChildAt(i).getWidth(), iconGroup.getChildAt(i).getHeight());
			    			Boolean b1 = iconGroup.getChildAt(i).requestRectangleOnScreen(r);
			    		 }							
			    	}
			    });
		}
	}
	
	/**
	 * Request code 1234 is the gallery pick and 1235 the camera, both started from the photo
	 * dialog in LinkListener. Code 9999 skips the switch's work but still reaches the refresh
	 * below; any other code returns before it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 1234:
			Log.v(tag, "onActivityResult: Gallery finished");
            if(resultCode == Activity.RESULT_OK)
            {
            	Log.v(tag, "onActivityResult: Gallery: resultCode == RESULT_OK");
                Uri uri = data.getData();
                if(uri!=null){
                	// A null URI leaves mCapturedImageURI as it was, so the recompression below
                	// works on the previous image.
                	mCapturedImageURI = uri;
                }
            }
			// fall through: the chosen image is recompressed like a camera shot
		case 1235:
			if (resultCode == Activity.RESULT_OK)
			{
				Uri selectedImage = mCapturedImageURI;
				Util.chosenURI = selectedImage;
				getContentResolver().notifyChange(selectedImage, null);
				ContentResolver cr = getContentResolver();
				try
				{
					// The image is decoded and written back over the same URI as a JPEG at quality
					// 80. A failure is only logged, and the refresh below still runs.
					Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
					OutputStream outStream = getContentResolver().openOutputStream(selectedImage);
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			        outStream.flush();
			        outStream.close();
				}
				catch(Exception e)
				{
					Log.e(tag, "1235 error "+e.toString());
				}
			}
			break;
		case 9999:
			break;
		default:
			return;
		}
		// For handled codes with RESULT_OK, the image URI is published to Util, and the camera
		// listener, if one is set, receives "refresh".
		if (resultCode == Activity.RESULT_OK)
		{
			Uri selectedImage = mCapturedImageURI;
			Util.chosenURI = selectedImage;
			if(Util.listenerCamera!=null)
			{
				Util.listenerCamera.onListener("refresh");
			}
		}
	}
	
	/**
	 * Builds a plain send intent whose "message/rfc822" type asks for apps that handle mail
	 * messages.
	 */
	public Intent newEmailIntent(Context context, String address,
	        String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_CC, cc);
	    intent.setType("message/rfc822");
	    return intent;
	}
	
	/**
	 * Splits the URL on "?", then "&", then "=". A piece starting with subject, body, CC or
	 * attachment switches the field, and the pieces after it are appended to that field. Before
	 * any key the state is -1, so the address piece is ignored. For
	 * "mailto:a%40b.se?subject=Hi&body=Hello%20you", subject becomes "Hi" and body "Hello%20you "
	 * (body and cc get a separator after each piece). The CC check is case-sensitive while the
	 * other keys are lowercase.
	 */
	private void splitCmdInternalMailAndStartIntent(String sURL)
	{
		Log.v("ActivityMediaGuru", "splitInternalMailAndStartIntent: "+sURL);
		// Only "%40" is turned into "@" before splitting, so the address reads plainly; other
		// escapes wait for URLDecoder below.
		sURL = sURL.replace("%40", "@");
		String stringToSplit = sURL;
		System.out.println("String to split: "+stringToSplit);
		int currentCase = -1;
		String to = "";
		String subject = "";
		String body = "";
		String cc = "";
		String attachment = "";
		String[] questionComponents = stringToSplit.split("\\?");
		Log.v("Master","Split using \'?\'");
		for(String questionString : questionComponents)
		{
			String[] andComponents = questionString.split("\\&");
			Log.v("Master","Looping ?components. Split using \'&\'");
			for(String andString : andComponents)
			{
				System.out.println("* " + andString);
				String[] equalComponents = andString.split("=");
				Log.v("Master","Looping &components. Splitting using \'=\'");
				for(String string : equalComponents)
				{
					System.out.println("final string is: "+string);
					if(string.startsWith("subject"))
					{
						System.out.println("Starts with \'subject\'. currentCase = 0");
						currentCase = 0;
						continue;
					}
					if(string.startsWith("body"))
					{
						System.out.println("Starts with \'body\'. currentCase = 1");
						currentCase = 1;
						continue;
					}
					if(string.startsWith("CC"))
					{
						System.out.println("Starts with \'cc\'. currentCase = 2");
						currentCase = 2;
						continue;
					}
					if(string.startsWith("attachment"))
					{
						System.out.println("Starts with \'attachment\'.  currentCase = 3");
						currentCase = 3;
						continue;
					}
					switch(currentCase)
					{
						case 0: subject = subject+string; System.out.println("Case 0. Appending subject."); break;
						case 1: body = body+string+" "; System.out.println("Case 1. Appending body."); break;
						case 2: cc = cc+string+ ", "; System.out.println("Case 2. Appending cc."); break;
						case 3: attachment = attachment+string; System.out.println("Case 3. Appending attachment."); break;
						default: System.out.println("Reached default. Breaking."); break;
					}
				}
			}
		}
		// now lets find the account/email address
		// of the form internal-mailto:<address>?subject=
		int start = stringToSplit.indexOf("mailto:");
		if(stringToSplit.contains("?"))
		{
			int end = stringToSplit.indexOf("?");
			String toAddress = stringToSplit.substring(start+7, end);
			to = toAddress;
		}else
		{
			String toAddress[] = stringToSplit.split(":");
			to = (String) Array.get(toAddress, 1);
		}
		System.out.println("\n****** Printing the results ******");
		System.out.println("To: "+to);
		System.out.println("Subject: "+subject);
		System.out.println("Body: "+body);
		System.out.println("Cc: "+cc);
		System.out.println("Attachment: "+attachment);
		// strip %20 and replace with whitespace
		String bodyWithWhiteSpaces = URLDecoder.decode(body);
		String subjectWithWhiteSpaces = URLDecoder.decode(subject);
		System.out.println("Body: "+bodyWithWhiteSpaces);
		
		Intent mail = new Intent(android.content.Intent.ACTION_SEND);
		mail.setType("image/jpg");
		mail.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{to});
		mail.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectWithWhiteSpaces);
		mail.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
		mail.putExtra(android.content.Intent.EXTRA_TEXT, bodyWithWhiteSpaces);
		
		// attachment/or pick from gallery
		if(attachment.startsWith("loadImage"))
		{
			System.out.println("attachment starts with loadImage! Attach the image if mCapturedImageURI != null");
			if(mCapturedImageURI!=null)
			{
				System.out.println("mCapturedImageURI had values. Image attached! "+mCapturedImageURI.getPath());		    	  
				mail.putExtra(android.content.Intent.EXTRA_STREAM, mCapturedImageURI);
			}else
			{
				System.out.println("mCapturedImageURI == null. Won't attach");
			}
		}
		startActivity(mail);		
	}
	
	private void parseSyncXml(String sURL) {
		String input = "";
		
		try {
		    input = URLDecoder.decode(sURL, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			System.out.println("Convert error...");
		    e1.printStackTrace();
		}
		
		try{			
		//make input a cleaner xml...
		int start = input.indexOf("<data>");
		input = input.substring(start,input.length());
		int end = input.indexOf("</data>",0);
		input = input.substring(0,end+7);
						
			Log.v(tag, "Parsing with SaxParserFavorite: "+input);
			SaxParserSyncXML saxParserFavorite = new SaxParserSyncXML(getApplicationContext());
			InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));
				  
			SAXParserFactory myFactory = SAXParserFactory.newInstance();
	        SAXParser saxParser = myFactory.newSAXParser();        
            saxParser.parse(is, saxParserFavorite);
            
        }
        catch(Exception e){
        	Log.v("Error parsing...", "\n"+e);
        }
	}
	
	/* 
	 * SetupWidget
	 * 
	 */
	@Override
	public void SetupWidget(Page.Widget w, WidgetStackMode mode, WidgetTransition tr)
	{
		// Pop ignores the widget passed in and shows the second stack entry. With one entry left,
		// w stays as passed (null from the back handlers) and the method returns without changing
		// anything.
		if(mode==WidgetStackMode.Pop)
		{
			if(activeWidget.size()>1)
			{
				w  = activeWidget.get(1);
			}
			if(w==null)
			{
				return;
			}   
		}
		
		// A widget without a parent page skips the tab selection, the content row, and the contact
		// and ad handling below.
		Page page = w.oParent;
        activePage = page;
        actWidget = w;
        widget = w;
		if(page!=null)
		{
			// An index of -1 clears the check, so no tab looks selected for a page that is not in
			// the tab bar.
			int iRootPageIndex = conf.IconIndex(page);
			if (iRootPageIndex != -1){
				if((RadioButton)iconGroup.getChildAt(iRootPageIndex)!=null){
					((RadioButton)iconGroup.getChildAt(iRootPageIndex)).setChecked(true);
				}else{
					Log.v("ActivityMediaGuru", "SetupWidget. child at iRootPageIndex is NULL!");
				}
			}
		    else
		    {
		    	iconGroup.clearCheck();
		    }
		}
		// A view is created once and cached in w.oView, so a revisited widget's view may still sit
		// in an old parent. It has to be detached first, because adding a view that already has a
		// parent throws IllegalStateException.
		InflateWidget(w);
		if (w.oView.getParent() != null) 
		{
			ViewGroup parent = (ViewGroup)w.oView.getParent();
		    parent.removeView(w.oView);
		}
		switch(mode)
		{
			case Push:
			    activeWidget.add(0,w);
			    break;
			case Set:
			    activeWidget.clear();
			    activeWidget.add(0,w);
			    break;
			case Pop:
			    activeWidget.remove();
				break;
			case Replace:
			{
			    activeWidget.set(0, w);
			    break;
			}
		}
		
		
		int length = w.getSources().length;
		
		// Every visit records a row titled page_widget_source_URL, such as "News_List_source_URL",
		// with the current time and the first source URL, or empty when there are no sources. The
		// manager is closed even when no row was added.
		En_contentsManager myManager = new En_contentsManager(m_This);
		En_Content newContent = new En_Content();
		
		// Normal Source
		if(page != null)
		{

			String pageName =  page.name;
			String widgetName = w.name;
			String title = pageName + "_" + widgetName + "_source_URL";
			String body = "";
			if(w.getSources().length > 0)
			{
				 body = w.getSources()[0].contentURL;
			}
			System.out.println("titel: " + title +"\tbody: " + body);
	
			newContent.setTitle(title);
			newContent.setTimeStamp(new Date().getTime());
			newContent.setBody(body);
			
			myManager.addRow(newContent);
		}
		myManager.close();
		
		// Pop replaces the content outright, and FromMap adds the new view over what is already
		// there. Every other transition snapshots the current content into an ImageView and flips
		// from that snapshot to the new view.
		if(tr == WidgetTransition.Pop)
		{
			pageContent.removeAllViews();		
			pageContent.addView(w.oView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		else if(tr == WidgetTransition.FromMap)
		{
				pageContent.addView(w.oView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		} 
		else 
		{
			vf = new ViewFlipper(this.getApplicationContext());
			ImageView iv = new ImageView(this.getApplicationContext());
			pageContent.buildDrawingCache();
			// If taking the snapshot fails, for example because there is no drawing cache, the
			// error is only printed and the flip starts from an empty image.
			try{
				Bitmap bm = Bitmap.createBitmap(pageContent.getDrawingCache());
				iv.setImageBitmap(bm);
				iv.setScaleType(ImageView.ScaleType.MATRIX);
			}catch(Exception e){
				e.printStackTrace();
			}
			pageContent.destroyDrawingCache();
			pageContent.removeAllViews();
			vf.addView(iv,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			vf.addView(w.oView,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			// SwipeLeft slides the new view in from the right and the old one out to the left,
			// SwipeRight does the reverse, and any other transition flips without animation.
			switch(tr)
			{
				case SwipeLeft:
					vf.setInAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.move_in_from_right));
					vf.setOutAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.move_out_to_left));
					break;
				case SwipeRight:
					vf.setInAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.move_in_from_left));
					vf.setOutAnimation(AnimationUtils.loadAnimation(getBaseContext(),R.anim.move_out_to_right));
					break;
				default:
					break;
			}
			pageContent.addView(vf);
			// showNext is posted so it runs once the flipper is attached and laid out, which lets
			// the animations play.
			vf.post(new Runnable() { 
		        public void run() { 
		        	vf.showNext();
		         } 
			});			
		}
		
		TextView tCurrent = (TextView) findViewById(R.id.textNavigation);
		final ImageButton btnForward = (ImageButton) findViewById(R.id.buttonNavigationForward);
		final ImageButton btnBack = (ImageButton) findViewById(R.id.buttonNavigationBack);
  
		// A page whose navigationBar is "Off" (case ignored) hides the bar. Otherwise the bar
		// follows the widget's own navigationBar flag.
		if(page != null && page.navigationBar.equalsIgnoreCase("Off")) 
			pageNavigation.setVisibility(RelativeLayout.GONE);
		else if(w.navigationBar)
		{
				pageNavigation.setVisibility(RelativeLayout.VISIBLE);

			// A lighter shade of the frame colour: saturation drops by 0.3 (not below 0) and
			// brightness rises by 0.3 (capped at 1), so s=0.8, v=0.5 becomes s=0.5, v=0.8. With
			// three evenly spaced colours, the bar is solid frame colour from the bottom to the
			// middle, then fades to the lighter shade at the top.
			float[] hsv = new float[3];
			Color.colorToHSV(w.getFrameColor(), hsv);
			hsv[1] = (float) Math.max(hsv[1] - 0.3, 0);
			hsv[2] = (float) Math.min(hsv[2] + 0.3, 1);
			pageNavigation.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {w.getFrameColor(), w.getFrameColor(), Color.HSVToColor(hsv) }));
			tCurrent.setTextColor(w.getDisplayColor());
			btnContact.setTextColor(w.getDisplayColor());
			
			// Resets the label that ContactButtonClicked changed to "< Back" whenever the widget
			// shown is not the contact widget.
			if(!w.type.equals("Contact"))
				btnContact.setText("Contact");

			// A navOverride decides the title and enables back and forward through Has(-1) and
			// Has(1). Without one, both buttons stay disabled unless w is on top of the stack and
			// has a page. In that case the buttons follow w's position: with three widgets and w
			// at index 0, back is off and forward is on.
			if (w.navOverride!=null)
			{
				tCurrent.setText(w.navOverride.Title());
				btnBack.setEnabled(w.navOverride.Has(-1));
				btnForward.setEnabled(w.navOverride.Has(1));
			}
			else
			{
				tCurrent.setText(Html.fromHtml(w.displayName));
				if (w!=activeWidget.getFirst() || page==null)
				{
					btnBack.setEnabled(false);
					btnForward.setEnabled(false);
				}
				else 
				{
					btnBack.setEnabled(page.widgets.indexOf(w)>0);
					btnForward.setEnabled(page.widgets.indexOf(w)<page.widgets.size()-1);
				}
			}

			//Don't change this!
			UpdateButtonTint(btnBack,btnForward);
		}
		else
		{
			pageNavigation.setVisibility(RelativeLayout.GONE);
		}
		
		UpdateContextButton();
				
		// The widget's tabBar flag sets visibility first; a parent page whose tabBar is exactly
		// "Off" (case-sensitive here) then hides the bar anyway.
		if(w.tabBar)
		{
			iconLayout.setVisibility(HorizontalScrollView.VISIBLE);
		}
		else
		{
			iconLayout.setVisibility(HorizontalScrollView.GONE);
		}
		
		if(w.oParent!=null && w.oParent.tabBar!=null && w.oParent.tabBar.equals("Off")){
			iconLayout.setVisibility(HorizontalScrollView.GONE);
		}
		
		// enable all icons in iconbar
		int c = 0;
		// All icons are reset to clickable with a black background before this widget's disable
		// list is applied. The loop counts pages, not buttons, and getChildAt returns null past
		// the last child, so those extra indexes are skipped.
		for (Page page1 : conf.pages)
		{	
				if((RadioButton)iconGroup.getChildAt(c)!=null){		
					((RadioButton)iconGroup.getChildAt(c)).setClickable(true);
					((RadioButton)iconGroup.getChildAt(c)).setBackgroundColor(0xFF000000); 
				}
			c++;
		}
		
		// disable specific icons in iconbar
		if(w.getDisablePages()!=null){
			// disablePages is a ";"-separated list of icon indexes; "0;2" greys out the first and
			// third icons and makes them unclickable. Every entry must parse as an int and name an
			// existing child.
			String pageComponents[] = w.getDisablePages().split(";");
			for(String component : pageComponents){
				Log.v("ActivityMediaGuru", "SetupWidget. Disabling page: "+component);
				int disableMe = Integer.parseInt(component);

				((RadioButton)iconGroup.getChildAt(disableMe)).setClickable(false);
				((RadioButton)iconGroup.getChildAt(disableMe)).setBackgroundColor(0xFF2b2b2b);
			}
		}
		
		if(page!=null)
		{
			// The Contact button appears only when the page has a widget found under "Contact",
			// and the ad strip only when it has one under "Advertisment".
			if(page.FindMidget("Contact")!=null) {
				btnContact.setVisibility(View.VISIBLE);
			} else{
				btnContact.setVisibility(View.GONE);
			}
			
			Page.Widget ad = page.FindMidget("Advertisment");
			if(ad!=null){
				adWidget.setVisibility(View.VISIBLE);
				adWidget.InitWebContent(ad);
			}else{
				adWidget.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * When the appmode preference is "burn", any key sends the task to the background and returns
	 * false. Otherwise, the first back press goes back in an HTML5 widget's web view if it can,
	 * and then returns false. Failing that, with more than one stacked widget it pops, unless
	 * checkNotZero... checkIfPageZeroWidgetZero approves default handling. All other keys get
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String appmode = mPrefs.getString("appmode", null);
		Log.d(tag, "ActivityMediaGuru.onKeyDown event caught");
		boolean bSuccess = false;
		
		if(appmode != null && appmode.equals("burn")){
			moveTaskToBack(true);
		}else{
			Log.d(tag, "ActivityMediaGuru.onKeyDown checking keycode");
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0))
			{
				Log.d(tag, "ActivityMediaGuru.onKeyDown was backbutton");
				boolean webviewDidGoBack = false;
				if(actWidget.type.equals("HTML5"))
				{
					Log.d(tag, "ActivityMediaGuru.onKeyDown is html5");
					if(((WidgetHTML4)actWidget.oView).getWebView().canGoBack())
					{
						Log.d(tag, "ActivityMediaGuru.onKeyDown webview can go back!");
						((WidgetHTML4)actWidget.oView).getWebView().goBack();
						webviewDidGoBack = true;
					}
				}
				if(webviewDidGoBack)
				{
					bSuccess = false;
				}
				else if(activeWidget.size()>1)
				{
					if(conf.checkIfPageZeroWidgetZero(activePage, actWidget))
					{
						bSuccess = super.onKeyDown(keyCode, event);
					} else
					{
						SetupWidget(null, WidgetStackMode.Pop, WidgetTransition.Pop);
						bSuccess = true;
					}
				}
				else
				{
					bSuccess = super.onKeyDown(keyCode, event);
				}
			}
			else
			{
				bSuccess = super.onKeyDown(keyCode, event);
			}
		}
		return bSuccess;
	}
	/**
	 * Chooses the view class from w.type and stores the view in w.oView. Most types create the
	 * view only when none exists yet, so later visits reuse it. Contact widgets all share one
	 * contactView. An unknown type gets a new TextView naming the type on every call.
	 */
	private void InflateWidget(Page.Widget w)
	{
		View oView = w.oView;
  
		if(w.type.equals("RSS"))
		{
			if(w.oView==null)
				w.oView = new WidgetRSS(this, w, this);
		}
		else if(w.type.equals("RSSHTML"))
		{
			if(w.oView==null)
				w.oView = new WidgetRSSHTML(this, w, this, ((ApplicationMediaGuru)getApplicationContext()).Translate("Pull-down-to-update"));
		}else if(w.type.equals("OpenContentList"))
		{
			if(w.oView==null){
			    w.oView = new WidgetRSS(this, w, this);
				for (Page.Widget.Source source : w.sources)
				{
					// On first creation of an OpenContentList view, every source's contentType is
					// set to "OpenContent".
					source.contentType = "OpenContent";
				}
			}
		} else if(w.type.equals("HTML5") || w.type.equals("OpenContent"))
		{
			if(w.oView==null)
			    w.oView = new WidgetHTML4(this, w, ((ApplicationMediaGuru)getApplicationContext()).Translate("Pull-down-to-update"));  		  
		}
		else if(w.type.equals("Camera"))
   	{
			if(w.oView==null)
				w.oView = new WidgetCamera(this, w, this);
   }
		
		else if(w.type.equals("Video"))
  	{
			// a video widget plays its source in place
			if(w.oView==null)
			{
				WidgetVideo video = new WidgetVideo(this, null);
				// getFirst throws NoSuchElementException if the widget has no sources.
				video.Init(w.sources.getFirst().contentURL);
				w.oView = video;
			}
  	}else if(w.type.equals("Map")){
  		if(w.oView == null)
  		{
  			// Runs MapsActivity inside this ActivityGroup under the id "WidgetMaps" and places its
  			// decor view in a WidgetMaps container. The sources and a one-item widget list go in
  			// as Serializable extras, so their elements must be serializable as well.
  			LocalActivityManager mgr = getLocalActivityManager();
  	    	WidgetMaps mapView = new WidgetMaps(this, w);
  	    	Intent maps = new Intent(this, MapsActivity.class);
  	    	LinkedList<Page.Widget.Source> sourceList = w.sources;
  	    	maps.putExtra("locxml", sourceList);
  	    	LinkedList<Page.Widget> widgetList = new LinkedList<Page.Widget>();
  	    	widgetList.add(w);
  	    	maps.putExtra("widgetConf", widgetList);
  	    	mapView.addView(mgr.startActivity("WidgetMaps", maps).getDecorView());
			w.oView = mapView; 
  		}
  		if(w.oView==null){
  			try{
  				LocalActivityManager mgr = getLocalActivityManager();
  				Intent maps = new Intent(this, MapsActivity.class);
  				LinkedList<Page.Widget.Source> zm = w.sources;
  				maps.putExtra("locxml", zm);
  				w.oView = mgr.startActivity("WidgetMaps", maps).getDecorView();
  			}
  			catch (IllegalArgumentException e) {
  				e.printStackTrace();
  			}
  		}
  	}
		else if(w.type.equals("Slideshow"))
		{
			if(w.oView==null)
				w.oView = new WidgetSlideShow(this, w);
		} else if(w.type.equals("Contact"))
		{
			if(contactView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				contactView = inflater.inflate(R.layout.contact, null);
				
				TextView email = (TextView)contactView.findViewById(R.id.textContactEmail);
				TextView tel = (TextView)contactView.findViewById(R.id.textContactTel);
				TextView web = (TextView)contactView.findViewById(R.id.textContactWeb);
				TextView header = (TextView)contactView.findViewById(R.id.textContactHeader);
				// The layout's "#email#", "#tel#" and "#web#" placeholders are replaced with
				// company data, and Linkify then makes each text tappable.
				email.setText(email.getText().toString().replace("#email#", conf.global.company.email));
				tel.setText(tel.getText().toString().replace("#tel#", conf.global.company.phone));
				web.setText(web.getText().toString().replace("#web#",conf.global.company.web));
				Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
				Linkify.addLinks(tel, Linkify.PHONE_NUMBERS);
				Linkify.addLinks(web, Linkify.WEB_URLS);
				header.setText(conf.global.company.name);
			}
			w.oView = contactView;
		}
		else
		{  			
			w.oView = new TextView(this);
			((TextView)w.oView).setText("NOT YET IMPLEMENTED: "+w.type);
		}
	}

	/**
	 * Places every widget of a page at once, with nav and tab bars hidden and activeWidget left as
	 * it was. On a 1080 by 1920 display the scales are 1.40625 and 1.875. A widget at x=100,
	 * y=200, sized 300 by 400, lands at left 140, top 375, sized 421 by 750 (casts truncate).
	 */
	public void setupAllWidgetsOnPage(final Page page){
		pageNavigation.setVisibility(RelativeLayout.GONE);
		iconLayout.setVisibility(HorizontalScrollView.GONE);
		pageContent.removeAllViews();
		RelativeLayout pageLayout = new RelativeLayout(this);
		pageContent.addView(pageLayout,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		for(Page.Widget w : page.widgets){
			InflateWidget(w);
			
			Integer displayWidth = getResources().getDisplayMetrics().widthPixels;
			Integer displayHeight = getResources().getDisplayMetrics().heightPixels;

			// widget positions are given for a 768*1024 screen and scaled to fit
			float scaleHeight = ((float)displayHeight/(float)1024);
			float scaleWidth	= ((float)displayWidth/(float)768);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(w.width*(scaleWidth)),(int)(w.height*(scaleHeight)));

			lp.topMargin = (int)(w.positionY*scaleHeight);
			lp.leftMargin = (int)(w.positionX*scaleWidth);
			pageLayout.addView(w.oView, lp);
		}
	}

	/**
	 * Pops while the stack holds more than one widget; with one left, the default back handling
	 * runs.
	 */
	public void onBackPressed()
	{
		if(activeWidget.size()>1)
			 SetupWidget(null, WidgetStackMode.Pop, WidgetTransition.Pop);
		else
			super.onBackPressed();
	}
	
	private void UpdateContextButton()
	{
		// Reads the top of the stack, so this must run after the stack was updated. INVISIBLE
		// keeps the button's space in the layout.
		Page.Widget w = activeWidget.getFirst();
		if(w.contextButtonOverride!=null){
			btnContext.setVisibility(ImageButton.VISIBLE);
			btnContext.setImageBitmap(w.contextButtonOverride.GetIcon());
			btnContext.setEnabled(w.contextButtonOverride.IsEnabled());
			// forceBackBtnEnabled overrides the override's own enabled state; ContextButtonClicked
			// clears it after one click.
			if(w.forceBackBtnEnabled){
				Log.v("ActivityMediaGuru", "UpdateContextButton. w.forceBackBtnEnabled was TRUE, enabling context button.");
				btnContext.setEnabled(true);
				UpdateButtonTint(btnContext);
			}
			UpdateButtonTint(btnContext);
		}else{
			btnContext.setVisibility(ImageButton.INVISIBLE);
		}
	}
	
	/**
	 * A disabled button is drawn at alpha 100 of 255, about 39 % opaque, and an enabled one fully
	 * opaque. Both are tinted white with SRC_ATOP, so the icon's shape is painted white.
	 */
	public void UpdateButtonTint(ImageButton... btn)
	{
		for(ImageButton b : btn)
		{
			if(!b.isEnabled()){
					b.setAlpha(100);
					b.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
			}else{
					b.setAlpha(255);
					b.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
			}
	   }
	}
	
	/**
	 * Tab icons open their page (m_Data) through PageClick; the forward and back image buttons
	 * step within the current page.
	 */
	private class PageChangeListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{	
			if (v instanceof ShadedRadioButton)
	            PageClick(((ShadedRadioButton) v).m_Data);
			else if(v instanceof ImageButton)
			{
				final ImageButton btForward = (ImageButton) findViewById(R.id.buttonNavigationForward);
				final ImageButton btBack = (ImageButton) findViewById(R.id.buttonNavigationBack);				
				Page.Widget TargetWidget =  null;
				WidgetStackMode TargetStackMode = WidgetStackMode.Push;
				WidgetTransition TargetTransition = WidgetTransition.Pop;
				// Forward is 1 and back is -1. A navOverride supplies the stack mode, transition
				// and target for that direction; the default is Push with the Pop transition.
				int iDirection = 0;
				if(v==btForward) iDirection =  1;
				if(v==btBack) iDirection = -1;
				if (activeWidget.getFirst().navOverride!=null)
				{
					TargetStackMode = activeWidget.getFirst().navOverride.GetStackMode(iDirection);
					TargetTransition = activeWidget.getFirst().navOverride.GetTransition(iDirection);
					TargetWidget = activeWidget.getFirst().navOverride.Get(iDirection);
				}
				// Without an override target, the step goes to a neighbour in the bottom entry's
				// page: with [A, B, C] and B on top, forward gives C and back gives A. Back pops
				// instead when the top widget is not in that page. Forward needs a widget after
				// the top one, which SetupWidget's button enabling provides.
				if (TargetWidget==null)
				{
					Page activePage = activeWidget.getLast().oParent;
					if(v==btForward) TargetWidget  = activePage.widgets.get(activePage.widgets.indexOf(activeWidget.getFirst())+1);
					if(v==btBack)
					{
						int position = activePage.widgets.indexOf(activeWidget.getFirst());
						int i = position -1;
						if (position < 0)
						{
							SetupWidget(null, WidgetStackMode.Pop, WidgetTransition.Pop);
							return;
						}
						TargetWidget  = activePage.widgets.get(activePage.widgets.indexOf(activeWidget.getFirst())-1);
					}					
				}
				SetupWidget(TargetWidget, TargetStackMode, TargetTransition);
			}		
		}
	}

	/**
	 * Toggles the contact screen. On it, the button acts as back. Elsewhere, it pushes the bottom
	 * entry page's Contact widget with SwipeLeft and relabels the button "< Back"; SetupWidget
	 * restores the label when the view leaves the contact screen.
	 */
	public class ContactButtonClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{ 
	    	if(activeWidget.getFirst().type.equals("Contact"))
	    	{
	    		onBackPressed();
	    	}
	    	else
	    	{	    
	    		Page.Widget contactWidget =activeWidget.getLast().oParent.FindMidget("Contact");
	    		if(contactWidget!=null)
				{
		    		btnContact.setText("< Back");
					SetupWidget(contactWidget,WidgetStackMode.Push, WidgetTransition.SwipeLeft);
				}
	    	}
		}
	}
	
	public class ContextButtonClicked implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Clears forceBackBtnEnabled and runs the override's action. It then redraws the
			// button from the override's current icon and enabled state.
			Page.Widget w = activeWidget.getFirst();
			if(w.contextButtonOverride!=null)
			{
				if(w.forceBackBtnEnabled)
					w.forceBackBtnEnabled = false;
				w.contextButtonOverride.OnClick();
				UpdateContextButton();
			}
		}
	}

	/**
	 * Returns true when it handles the link itself: dialling, SMS, mail, outside browser, npr
	 * jumps, sync XML, the photo dialog or an in-app widget. It returns false otherwise. Checks
	 * run in order, so a scheme matched early, such as tel:, never reaches the content row
	 * recording or widget lookup further down.
	 */
	private class LinkListener implements WidgetHTML4.LinkClicked
	{
		@Override
		public boolean OnLink(String sURL, Page.Widget widgetConf)
		{
			if(sURL.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(sURL));
		    	startActivity(intent);
		    	return true;
			}
			if(sURL.startsWith("sms:") || sURL.startsWith("smsto:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(sURL));
			    startActivity(intent);
			    return true;
			}
			if(sURL.startsWith("mailto:"))
			{
				splitCmdInternalMailAndStartIntent(sURL);
				return true;
			}
			if(sURL.indexOf("facebook.com")!=-1)
			{
				Uri uriUrl = Uri.parse(sURL);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				return true;
			}
			//this is npr://
			if (sURL.startsWith("npr://"))
			{
				String nprString ="";
		    	if(sURL.indexOf("=>")!=-1 || sURL.indexOf("=%3")!=-1)
		    	{
		    		sURL = sURL.replace("=%3", "=>");
		    		int startNPR = sURL.indexOf("npr://");
		    		int startArrow = sURL.indexOf("=>");
		    		String nprDest = sURL.substring(startNPR, startArrow);
		    		sURL = sURL.substring(startArrow+"=>".length()+1);
		    		goToWidgetWithNRPandURL(nprDest, sURL);
		    		return true;
		    	}
				if(sURL.indexOf("&")!=-1)
			    {
					int startNPR = sURL.indexOf("npr://");
					int startURL = sURL.indexOf("&http://");
					if(startURL!=-1)
					{
						nprString = sURL.substring(startNPR,startURL);
						sURL = sURL.substring(startURL+1);
						goToWidgetWithNRPandURL(nprString, sURL);
						return true;
					}
					else if(sURL.indexOf(";source=")!=-1)
					{
						int startURLal = sURL.indexOf(";source=");
						nprString = sURL.substring(startNPR,startURLal);
						sURL = sURL.substring(startURLal+";source=".length());
						goToWidgetWithNRPandURL(nprString, sURL);
						return true;
					}
				}
			}
			//cmd_link://sync_xml
			if(sURL.indexOf("cmd_link://sync_xml")!=-1){
				parseSyncXml(sURL);
				//goto npr://
				String nprString ="";
				if(sURL.indexOf("npr:")!=-1){
					int start = sURL.indexOf("npr:");
					nprString = sURL.substring(start);
					if(nprString.indexOf("&")!=-1){
						int end = nprString.indexOf("&");
						String nprDest = nprString.substring(0,end);
						sURL = nprString.substring(end+1);
			    		goToWidgetWithNRPandURL(nprDest, sURL);
					}
					return true;
				}
				else
				{
					// set source
					if(widgetConf.destinations.size()>0)
					{
						Page.Widget wTarget = conf.findWidgetByUrl(widgetConf.destinations.getFirst().destinationURL);
						if(wTarget != null)
						{
							int start = sURL.indexOf(";");
							sURL = sURL.substring(start+1);
							if(widgetConf.formCache)
							{
								FormCache cache = FormCache.getInstance();
								cache.SetValueFromURL(widgetConf,sURL);
							}
							wTarget.sources.getFirst().contentURL = sURL;
							SetupWidget(wTarget, WidgetStackMode.Push, WidgetTransition.Pop);
						}
					}
				}
				return true;
			}
			// Everything below reads widgetConf, so a null widget ends here with false.
			if (null==widgetConf) return false;
			// baseURLsToOpenInBrowser is a ";"-separated list of substrings. The first one found
			// in the URL sends the link to the outside browser.
			if (widgetConf.baseURLsToOpenInBrowser != null) {
				String baseURLsToOpenInRealBrowser = widgetConf.baseURLsToOpenInBrowser;
				String[] bases = baseURLsToOpenInRealBrowser.split(";");
				for (int i = 0; i < bases.length; i++) {
					if (sURL.indexOf(bases[i]) != -1) {
						Uri uriUrl = Uri.parse(sURL);
						Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
						startActivity(launchBrowser);
						return true;
					}
				}
			}
			
			// Every link that reaches this point is recorded, under the same title pattern
			// SetupWidget uses.
			En_contentsManager myManager = new En_contentsManager(m_This);
			En_Content newContent = new En_Content();
			String pageName =  widgetConf.oParent.name;
			String widgetName = widgetConf.name;
			String titleEn = pageName + "_" + widgetName + "_source_URL";
			String bodyEn = sURL;
			System.out.println("titel: " + titleEn + " = " + bodyEn);
			newContent.setTitle(titleEn);
			newContent.setTimeStamp(new Date().getTime());
			newContent.setBody(bodyEn);
			myManager.addRow(newContent);
			myManager.close();

			
			// The target is first looked up by the link's exact URL. Failing that, the widget's
			// first destination becomes the target and the link is written into its first source.
			Page.Widget wTarget = conf.findWidgetByUrl(sURL);
			if(wTarget== null)
			{
				if(widgetConf!=null)
				{
					if(widgetConf.destinations.size()>0)
					{
						wTarget = conf.findWidgetByUrl(widgetConf.destinations.getFirst().destinationURL);
						if(wTarget != null)
						{
							if(widgetConf.formCache)
							{
								FormCache cache = FormCache.getInstance();
								cache.SetValueFromURL(widgetConf,sURL);
							}
							wTarget.sources.getFirst().contentURL = sURL;
						}
					}
				}
			}
			// Shows a dialog with translated texts. Choice 0 saves temp.jpg on external storage
			// and stores its URI before the camera starts, so onActivityResult can read it under
			// code 1235. Choice 1 starts a gallery pick under code 1234.
			if(sURL.indexOf("npr://camera//pickimage")!=-1)
			{
				String title = ((ApplicationMediaGuru) getApplicationContext()).Translate("Mail-a-photo");
				String choice0 = ((ApplicationMediaGuru) getApplicationContext()).Translate("Take-a-photo");				
				String choice1 = ((ApplicationMediaGuru) getApplicationContext()).Translate("Choose-photo");

				final String[] items = {choice0, choice1};
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityMediaGuru.this);
				dialog.setTitle(title);
				dialog.setItems(items, new DialogInterface.OnClickListener()
				{						
					public void onClick(DialogInterface d, int choice)
					{
						if (choice == 0)
						{
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
							mCapturedImageURI = Uri.fromFile(photo);
							
						    startActivityForResult(intent, 1235); //CAMERA_REQUEST
						}
						else if (choice == 1){
							Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, 1234);
						}						
					}
				});
				dialog.show();
				
			    return true;
			}else if(wTarget != null)
			{
				// Same push and tab-bar scroll as goToWidgetWithNRPandURL, for a target that was
				// found or set up above.
				SetupWidget(wTarget, WidgetStackMode.Push, WidgetTransition.FromMap);
				iconLayout.post(new Runnable() { 
			        public void run() { 

			        	SaxParserConfigData conf = ((ApplicationMediaGuru)getApplicationContext()).GetConf();
			    		 int i = conf.IconIndex(activeWidget.getLast().oParent);
			    		 if(i!=-1){
			    		 	Rect r = new Rect(0, 0, iconGroup.getChildAt(i).getWidth(), iconGroup.getChildAt(i).getHeight());
			    			Boolean b1 = iconGroup.getChildAt(i).requestRectangleOnScreen(r);
			    		 }							
			    	}
			    });
				return true;
			}else if(sURL.startsWith("internal-mailto:"))
			{
				splitCmdInternalMailAndStartIntent(sURL);
				return true;
			} else if(sURL.indexOf("cmd://ios/sms")!=-1)
			{
				String number = sURL.substring(sURL.indexOf("=",0)+1, sURL.length());
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			    smsIntent.setType("vnd.android-dir/mms-sms");
			    smsIntent.putExtra("address", number);
			    smsIntent.putExtra("sms_body","");
			    startActivity(smsIntent);
				return true;
			}else if(sURL.indexOf("cmd://native/sms")!=-1)
			{
				// Only %3A, %2F and %40 are turned into ":", "/" and "@"; any other escape stays
				// as it is. Without "body=", indexOf gives -1 and the body starts at index 4.
				String body = sURL.substring(sURL.indexOf("body=",0)+5, sURL.length());
				body = body.replace("%3A",":");
				body = body.replace("%2F","/");
				body = body.replace("%40","@");
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			    smsIntent.setType("vnd.android-dir/mms-sms");
			    smsIntent.putExtra("address", "");
			    smsIntent.putExtra("sms_body",body);
			    startActivity(smsIntent);
				return true;
			}
			// For a link not handled here, the context button is refreshed and false is returned.
			UpdateContextButton();
			return false;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onDestroy() {
		// receiver is always registered in onCreate, so it is unregistered without a guard. The
		// push receiver exists only when push was enabled, and unregistering a receiver that was
		// never registered throws IllegalArgumentException, which the catch below only logs.
		unregisterReceiver(receiver);
		
         if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
           }
           try {
             unregisterReceiver(mHandleMessageReceiver);
             GCMRegistrar.onDestroy(this);
           } catch (Exception e) {
            Log.e("UnRegister Receiver Error", "> " + e.getMessage());
           }
		super.onDestroy();
	}

	/**
	 * Builds the message from R.string.error_config with name filled in.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
		  throw new NullPointerException(
		      getString(R.string.error_config, name));
		}
	}
	/**
	 * Receives the DISPLAY_MESSAGE broadcast and shows its "message" extra as a toast.
	 * WakeLocker's lock is acquired before the toast and released after it.
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
		    new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            String newMessage = intent.getExtras().getString("message");
		            // Waking up mobile if it is sleeping
		            WakeLocker.acquire(getApplicationContext());
		             
		            // Showing received message
		            Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
		             
		            // Releasing wake lock
		            WakeLocker.release();
		        }
		    };
	
	/**
	 * A "message" extra equal to "show" (case ignored) starts GifWebActivity, passing the stored
	 * progress image file of the last widget shown. The extra must be present, and SetupWidget
	 * must already have run so that widget is set.
	 */
	public class StartGifResponseReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if(intent!=null){
	        	Log.v(tag, "onReceive!");
	        	Log.v(tag, "intent: "+intent);
	        	String message = intent.getStringExtra("message");
	        	Log.v(tag, "message: "+message);
	        	if(message.equalsIgnoreCase("show")){
			        Intent gifIntent = new Intent();
					gifIntent.setClass(context, GifWebActivity.class);
					Bundle bundle = new Bundle();
					String path = context.getFilesDir() + "/"+NetworkUtil.fileNameFromUrl((widget).progressImage);
					bundle.putString("path", path);
					gifIntent.putExtras(bundle);
					ActivityMediaGuru.this.startActivity(gifIntent);
	        	}
	        }
	    }
	}
}
