/*
 * Shows a scrolling list of feed articles gathered from every source in the widget configuration,
 * then lets the user open each article as a swipeable page. The constructor builds the list and
 * its loading and error overlays, prepares a cloned configuration for article pages, installs a
 * reload button and presses it at once. DownloadRSSTask downloads and parses each source in the
 * background and hands the items to the UI thread, where RSSItemAdapter sorts them by date, drops
 * duplicates and inserts day headers. When all sources are done, either the error text appears or
 * DownloadImagesTask fetches thumbnails. RSSItemClickListener opens videos in ActivityVideo and
 * other articles through the static swi, which must be set before the first tap.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltevan.mediaguru.SAX.JSONParserKanal5Play;
import com.caltevan.mediaguru.SAX.JSONParserOpenContent;
import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.ContextOverride;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.NavigationOverride;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.Source;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.WidgetStackMode;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.WidgetTransition;
import com.caltevan.mediaguru.SAX.SaxParserPLIST;
import com.caltevan.mediaguru.SAX.SaxParserRSS;
import com.caltevan.mediaguru.SAX.SaxParserRSSData;
import com.caltevan.mediaguru.SAX.SaxParserRSSData.Type;
import com.caltevan.mediaguru.WidgetRSSItemHolder.ItemType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.lindab.taksystem2.R;

@Deprecated
public class WidgetRSS extends RelativeLayout {
	ListView m_RSSList;
	/**
	 * Static, so every instance shares it; onItemClick uses it to push the article page.
	 */
	public static SetupWidgetInterface swi;
	final static String tag = "WidgetRSS";
	BlockingQueue<WidgetRSSItem> m_ImageProcessQueue;
	RSSItemClickListener clk;
	RSSItemAdapter m_RSSItems;
	String m_ArticleCSSURL;
	/**
	 * Copy of this widget's configuration reused as the page for every opened article; its view
	 * and overrides are replaced on each open.
	 */
	SaxParserConfigData.Page.Widget m_ArticleWidget;
	Widget m_conf;
	WidgetRSS m_ArticleList;
	WidgetHTML4 m_ArticleView;
	/**
	 * Toggled by the article page's context button: true shows the original web page at the
	 * article link instead of the feed content, and Get passes it on so the mode persists while
	 * swiping.
	 */
	Boolean m_bArticleWebContent = false;
    public static void SetSetupWidgetInterface(SetupWidgetInterface sw)
    {
    	swi=sw;
    }
    TextView overlayErrorMessage;
    ProgressBar overlayProgressbar;
    
	 /**
	  * Stretches the whole source onto a new ARGB_8888 bitmap of exactly the destination size,
	  * ignoring aspect ratio, so 200x100 into 50x50 is squashed vertically; the filter flag
	  * smooths the resample.
	  */
	 public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight) 
	 {  
		 Rect srcRect = new Rect(0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight());   
	     Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);   
	     Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);   
	     Canvas canvas = new Canvas(scaledBitmap);   
	     canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));    
	     return scaledBitmap; 
	}
 
	public WidgetRSS(Context context, Widget conf, SetupWidgetInterface callBack) {
		super(context);
		m_conf = conf;
		m_ArticleList = this;

		m_RSSList = new ListView(context);
		this.addView(m_RSSList,ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        
		m_ImageProcessQueue = new LinkedBlockingQueue<WidgetRSSItem>();
		
		clk = new RSSItemClickListener();
		m_RSSList.setOnItemClickListener(clk);
        m_RSSItems = new RSSItemAdapter(getContext(), 0);
        m_RSSList.setAdapter(m_RSSItems);
        
        // Display the loading view exp error msg etc
        overlayProgressbar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse );
        overlayProgressbar.setIndeterminate(true);
        overlayProgressbar.setVisibility(View.GONE);
        // The same centered layout params serve both the progress bar and the error text.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(overlayProgressbar,lp);
    
        overlayErrorMessage = new TextView(context);
        overlayErrorMessage.setTextColor(0xffff0000);
        // Becomes visible only when onPostExecute finds zero items after every source is
        // processed.
        overlayErrorMessage.setText(((ApplicationMediaGuru)this.getContext().getApplicationContext()).Translate("There-are-no-articles"));
        overlayErrorMessage.setVisibility(View.GONE);
        this.addView(overlayErrorMessage,lp);
        
        m_ArticleCSSURL = conf.styleCSSURL;   
        try {
			// The article page is set up on a clone so changing its type, tab bar and parent below
			// leaves conf as it is.
			m_ArticleWidget = conf.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		m_ArticleWidget.type = "HTML5";
		m_ArticleWidget.tabBar = false;
		m_ArticleWidget.oParent = null;
		m_RSSList.setCacheColorHint(Color.WHITE);
		String CssURL="";
		// Handle CSS assignments for sources.
		// If master source has no style use our default
		// if slave has no CSS it inherits from master
		for (Source source : conf.sources)
		{
			if (source.styleCSSURL.equals(""))
				source.styleCSSURL = CssURL;
			CssURL= source.styleCSSURL;
		}
        
    	Log.d(tag,"Starting RSS download task");
    	
    	// Enable the reload button!
    	conf.contextButtonOverride = new ContextOverride()
    	{
			@Override
			public void OnClick() {
				m_RSSItems.clear();
				if (m_RSSList.getEmptyView() != null)
					m_RSSList.getEmptyView().setVisibility(View.GONE);
				m_RSSList.setEmptyView(overlayProgressbar);
				Source[] sourceList = new Source[m_conf.sources.size()];
				new DownloadRSSTask().execute(m_conf.sources.toArray(sourceList));	
			}
			@Override
			public Bitmap GetIcon() {
				return BitmapFactory.decodeResource(getResources(),R.drawable.reload);
			}
			@Override
			public Boolean IsEnabled() {
				return true;
			}

    		
    	};    	
    	// Pressing the reload button here performs the first load.
    	conf.contextButtonOverride.OnClick();
	}

	private class DownloadImagesTask extends AsyncTask<WidgetRSSItemHolder, WidgetRSSItemHolder, Integer> {
		
		/**
		 * Converts dp to pixels, then draws through an ImageView laid out at full size onto a
		 * bitmap 5dp narrower, cutting off its right edge; at density 2, 80x60 dp gives a 160x120
		 * layout drawn onto 150x120. It creates a View, so it is called only from onProgressUpdate
		 * on the UI thread.
		 */
		private Bitmap ScaleBitmap(Bitmap in,Integer width, Integer height)
		{
			int fHeight = (int)(height*getResources().getDisplayMetrics().density);	
			int fWidth = (int)(width*getResources().getDisplayMetrics().density);	

			// Scale the image!
			Bitmap out = Bitmap.createBitmap((int)(fWidth-5*getResources().getDisplayMetrics().density), fHeight, Bitmap.Config.ARGB_4444);
			ImageView IV = new ImageView(getContext());
			IV.setImageBitmap(in);
			IV.measure(fWidth,fHeight);
			IV.layout(0, 0, fWidth, fHeight);
			IV.draw(new Canvas(out));
			return out;
		}
		
		/**
		 * Holders with an empty image URL are skipped; each image is read fully into memory and
		 * decoded, and only successful decodes are published, while failures are logged and
		 * skipped.
		 */
		protected Integer doInBackground(WidgetRSSItemHolder... Items) {
			for (WidgetRSSItemHolder rw : Items)
			{
				if (!"".equals(rw.m_ImageURL)) {
					Log.d(tag,"Starting new image download: "+rw.m_ImageURL);
					Bitmap b;
					try {
						InputStream is = NetworkUtil.OpenHttpConnection(rw.m_ImageURL);
						if (is != null) {
							Log.d(tag,"Available: "+is.available());
							ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
						    BufferedOutputStream out;
						    out = new BufferedOutputStream(dataStream, NetworkUtil.IO_BUFFER_SIZE);
							NetworkUtil.copy(is, out);
							out.flush();
							is.close();
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inJustDecodeBounds=false;
							opts.inDither=false;
							opts.inScaled=false;
							opts.inPreferredConfig=Bitmap.Config.ARGB_8888;
							byte[] data = dataStream.toByteArray();
							b = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (b != null) {
								rw.m_ArticleImage = b;
								Log.d(tag,"Finished download: "+rw.m_ImageURL);
								publishProgress(rw);
							}
							else
								Log.d(tag,"FAILED download: "+rw.m_ImageURL);
							}
						}catch (IOException e){ Log.d(tag,"Failed to download image: "+e.toString());
						e.printStackTrace();
					}
				}
			}
			return 0;
		}

		/**
		 * Runs on the UI thread: the raw bitmap is replaced by one scaled to the configured image
		 * width and article height before the holder is told the download completed.
		 */
		protected void onProgressUpdate(WidgetRSSItemHolder... progress) {
			Log.d(tag,"Updating image for "+progress[0].mData.sTitle);
			for (WidgetRSSItemHolder rw : progress)
			{
				rw.m_ArticleImage = ScaleBitmap(rw.m_ArticleImage,m_conf.articleImageWidth,m_conf.articleHeight);
				rw.OnImageDownloadCompleted();
			}
		}

		protected void onPostExecute(Integer result) {
			Log.d(tag,"Image download finished");
		}
	}
	
	private class DownloadRSSTask extends AsyncTask<Source, SaxParserRSSData, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Source... params) {

			// Sources are handled in order, and each one's items are published as soon as it is
			// parsed, so the list fills up as the sources come in.
			for (Source source : params)
			{
				String url = source.contentURL;
				Log.d(tag,"Processing RSS URL "+url);
				long startTime = System.currentTimeMillis();
				ByteArrayOutputStream dataStream = NetworkUtil.getByteStream(url);
				// A failed or empty download skips that source without any message.
				if (dataStream == null || dataStream.size() == 0)
					continue;
				Log.d(tag,"RSS (0) download finished in "+(System.currentTimeMillis()-startTime)+" ms.");
				startTime = System.currentTimeMillis();
				LinkedList<SaxParserRSSData> rssData =new LinkedList<SaxParserRSSData>();
				// A missing content type is treated as RSS.
				if ((source.contentType != null && (source.contentType.equals("RSS") || source.contentType.equals("PLIST"))) || source.contentType == null) {
					try {
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Do not resolve external entities from downloaded feeds
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (SAXException e) {
							e.printStackTrace();
						}
						if (source.contentType == null || source.contentType.equals("RSS"))
						{
							SaxParserRSS dataHandler = new SaxParserRSS();
							xr.setContentHandler(dataHandler);
							// The handler's list is taken before parsing; the items appear in it
							// only as the handler fills that same list during parse.
							rssData = dataHandler.getData();
						}
						else
							if (source.contentType.equals("PLIST"))
							{
								SaxParserPLIST dataHandler = new SaxParserPLIST();
								xr.setContentHandler(dataHandler);
								rssData = dataHandler.getData();								
							}
						// The encoding is detected from the raw bytes so the reader decodes
						// characters correctly before SAX sees them.
						String encoding = NetworkUtil.detectEncoding(dataStream);
						ByteArrayInputStream bais = new ByteArrayInputStream(dataStream.toByteArray());
						InputSource is1 = new InputSource(new InputStreamReader(bais, encoding));
						xr.parse(is1);
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				else if (source.contentType.equals("JSON"))
				{
					JSONParserKanal5Play json = new JSONParserKanal5Play(dataStream);
					rssData = json.getData();
				}
				else if (source.contentType.equals("OpenContent"))
				{
					Log.d(tag,"Got opencontent data!");
					// The login URL comes from the global configuration, and the one-based
					// position is made zero-based by subtracting one.
					JSONParserOpenContent json = new JSONParserOpenContent(dataStream, ((ApplicationMediaGuru)WidgetRSS.this.getContext().getApplicationContext()).GetConf().global.loginURL, source.position-1, source.limit);
					rssData = json.getData();
					for (SaxParserRSSData data : rssData)
					{
						// An image tag is put in front of the content so the rendered article
						// shows the item's image.
						if (!data.sImageUrl.equals(""))
							data.sContent = "<img src=\""+data.sImageUrl+"\"/>"+data.sContent;
					}
						
				}

				Log.d(tag,"RSS parsing finished in "+(System.currentTimeMillis()-startTime)+" ms.");
				// Only a positive limit trims the list: with limit 10 and 25 items, items 10 to 24
				// are removed. Zero or a negative limit keeps all items.
				if (source.limit >0)
					if (rssData.size() > source.limit)
						rssData.subList(source.limit, rssData.size()).clear();
				for (int i=0;i<rssData.size();i++)
				{

					// An empty style gives the default CSS; OpenContent sources with any style use
					// one fixed stylesheet instead of the configured one; other sources use their
					// configured CSS from the cache.
					if (source.styleCSSURL.equals("")) {
						rssData.get(i).sCssData = CssCache.GetDefaultCss();
						}
					else {
						if (source.contentType != null && source.contentType.equals("OpenContent")) {
							  rssData.get(i).sCssData = CssCache.GetCachedCSS("http://apps.newsreader.example/styles/article_rss.css");
						} 
						else
							rssData.get(i).sCssData = CssCache.GetCachedCSS(source.styleCSSURL);
					}
						
				}
				SaxParserRSSData[] data = new SaxParserRSSData[rssData.size()];
				publishProgress(rssData.toArray(data));
			}
				
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs once after every source: with no items the error text replaces the spinner as
			// empty view, otherwise image downloads start for every holder in list order.
			if (m_RSSItems.getCount() == 0)
			{
				if (m_RSSList.getEmptyView() != null)
					m_RSSList.getEmptyView().setVisibility(View.GONE);
				m_RSSList.setEmptyView(overlayErrorMessage);
			}
			else
			new DownloadImagesTask().execute(m_RSSItems.getItemArray());
		}
		
		@Override
		protected void onProgressUpdate(SaxParserRSSData... progress) {
			for (SaxParserRSSData item : progress)
			{
				// Each item is wrapped as an Article holder; the adapter's add decides its place,
				// drops duplicates and may add a date header.
				WidgetRSSItemHolder itemHolder = new WidgetRSSItemHolder(WidgetRSSItemHolder.ItemType.Article);
				itemHolder.SetArticleData(item);
				m_RSSItems.add(itemHolder);		
			}
		}		
	}

	/**
	 * Keeps its own LinkedList instead of ArrayAdapter's storage, so add, clear, getCount and
	 * getView are all overridden to use it.
	 */
	public class RSSItemAdapter extends ArrayAdapter<WidgetRSSItemHolder>{
		final float fDensity;
		LinkedList<WidgetRSSItemHolder> items;
		public RSSItemAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			items = new LinkedList<WidgetRSSItemHolder>();
			fDensity = getResources().getDisplayMetrics().density;
		}

		/**
		 * Walks the list, returns early if an article with the same link exists, and inserts
		 * before the first article strictly older than the new one, else appends. For example,
		 * [Header Mon, A Mon 10:00] plus C on Tuesday: at index 1, A is older and the previous
		 * item is a header from another day, so the index moves to 0, giving [C, Header Mon, A],
		 * and then a Tuesday header is put at 0.
		 */
		public void add(WidgetRSSItemHolder object) {
			int i;
			
			// Sort the articles by date!
			for (i=0;i<=items.size();i++)
			{
				if (i == items.size()) {
					items.add(object);
					break;
				}
				else
				{
					if (object.type == ItemType.Article && items.get(i).type == ItemType.Article)
						if (items.get(i).mData.sLink.equals(object.mData.sLink))
							return;
					if (items.get(i).type == ItemType.Article && items.get(i).mData.m_calendar.before(object.mData.m_calendar)) {
						// In some apps a section follows before the new article
						// If that is the case then move the insert back one and
						// it will not appear as an orphan!
						if (i>0 && items.get(i-1).type == ItemType.Header)            						
							if (items.get(i).mData.m_calendar.get(Calendar.DAY_OF_YEAR)!= object.mData.m_calendar.get(Calendar.DAY_OF_YEAR))
								i--; 

						items.add(i,object);
						break;							
					}
				}
			}

			// If the article will be at the beginning
			// then we should just put the date header before it!
			if (i==0 || (i>0 && items.get(i-1).type == ItemType.Article))
			{
				// if the prev item is an article and the day has changed
				if (i==0 || (items.get(i-1).mData.m_calendar.get(Calendar.DAY_OF_YEAR) != object.mData.m_calendar.get(Calendar.DAY_OF_YEAR)))
				{
					// only add the date header if its is after calendar year 2000!
					if (object.mData.m_calendar.get(Calendar.YEAR) > 2000) {
						WidgetRSSItemHolder   itemHolder = new WidgetRSSItemHolder(ItemType.Header); 
						itemHolder.sTitle = object.mData.getFormattedDate(false);
						items.add(i,itemHolder);
					}
				}
			}

			this.notifyDataSetChanged();
		}

		WidgetRSSItemHolder[] getItemArray() {
	    	WidgetRSSItemHolder[] r = new WidgetRSSItemHolder[items.size()];
			return items.toArray(r);
		}
		
		public void clear() {    
			items.clear();
			this.notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}
		
		/**
		 * Counts the articles up to and including the given position, so [Header, A, B, Header, C]
		 * at position 4 gives 2; a header position gives the article before it, or -1 if there is
		 * none.
		 */
		public int getArticleIndexForPosition(int iTarget)
		{
			int i;
			int iArticleIndex = -1;
			for (i=0;i<items.size(); i++)
			{	    				
				if (items.get(i).type == ItemType.Article)
					iArticleIndex++;
				if (i==iTarget)
					break;
			}
			return iArticleIndex;
		}
		
		/**
		 * Inverse of getArticleIndexForPosition; a negative or too-large index gives null, which
		 * the navigation uses to detect the ends.
		 */
		public SaxParserRSSData getArticleAtIndex(int iTarget)
		{
			int i;
			int iArticleIndex = -1;
			for (i=0;i<items.size(); i++)
			{	    				
				if (items.get(i).type == ItemType.Article)
					iArticleIndex++;
				if (iArticleIndex==iTarget)
					return items.get(i).mData;
			}
			return null;
		}

		public int getArticleCount()
		{
			int iCount = 0;
			for (WidgetRSSItemHolder rw : items)
			{
				if (rw.type == ItemType.Article)
					iCount++;
			}
			return iCount;
		}
		
		/**
		 * convertView is ignored: each article holder builds its view once and keeps it, and the
		 * view is scrolled back to the origin before it is reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			WidgetRSSItemHolder oItem = items.get(position);
			switch (oItem.type) {
			case Article:
				if (oItem.mView == null) {
					oItem.InitArticle(this.getContext(), fDensity, m_conf);
					// Taps on the article view itself go through onClick, which finds its
					// position.
					oItem.mView.setOnClickListener(clk);
				}
				oItem.mView.scrollTo(0, 0);
				mView = oItem.mView; break;
			case Header:
				mView = oItem.getTitleView(getContext()); break;
			case Advertisement:
				mView = new TextView(getContext()); ((TextView)mView).setText("ADVERT");  break;
			default:
				mView = null;
			}
			return mView;
		}		
	}

	/**
	 * Holds the open article's index among articles, its neighbours and the article count; the
	 * navigation and context overrides read and change this state.
	 */
	private class RSSItemClickListener implements OnItemClickListener, View.OnClickListener {
		int iCurrentIndex=-1;
		int iMax=0;
		SaxParserRSSData oNext=null,oPrev=null,oCurrent=null;
		
		/**
		 * Neighbours past either end become null; the article count is recomputed because the list
		 * may have grown.
		 */
		private void UpdatePosition(int Index)
		{
			oCurrent = m_RSSItems.getArticleAtIndex(Index);
			oNext = m_RSSItems.getArticleAtIndex(Index+1);
			oPrev = m_RSSItems.getArticleAtIndex(Index-1);
			iMax = m_RSSItems.getArticleCount();			
			iCurrentIndex = Index;
		}
		
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// Only article item views react; headers and other views are ignored.
			if (v instanceof WidgetRSSItem)
			{
				Log.d(tag,((WidgetRSSItem)v).m_Data.m_calendar.toString());
				SaxParserRSSData Data = ((WidgetRSSItem) v).m_Data;
				// Videos open the player with the stream under the "URL" extra and never become
				// article pages.
				if (Data.type == Type.Video)
				{
					Intent mit = new Intent(getContext(), ActivityVideo.class);
					Bundle params = new Bundle();
					params.putString("URL", Data.sVideoUrl);
					mit.putExtras(params);
					getContext().startActivity(mit);	
				}
				else
				{
					// Create a local article list so we can swipe through to the other articles
					UpdatePosition( m_RSSItems.getArticleIndexForPosition(pos) );
					m_ArticleWidget.oView = new WidgetHTML4(getContext(), Data, m_ArticleCSSURL, false, "");
					m_ArticleView = (WidgetHTML4) m_ArticleWidget.oView;
					m_ArticleWidget.navOverride = new NavigationOverride()
					{
						@Override
						public Boolean Has(int iDirection) {
							// A positive direction asks for the next article and any other
							// direction asks for the previous one.
							return (iDirection > 0 ? oNext : oPrev) != null;
						}
						@Override
						public String Title() {
							// One-based position out of the article count, such as "3 av 12".
							return Integer.toString(iCurrentIndex+1)+" av "+Integer.toString(iMax);
						}
						@Override
						public Widget Get(int iDirection) {
							// The neighbour is read before UpdatePosition shifts the index, so the
							// order matters; the same widget object comes back with its view
							// replaced, and Replace keeps the stack depth unchanged.
							m_ArticleView = new WidgetHTML4(getContext(), iDirection>0? oNext : oPrev, m_ArticleCSSURL, m_bArticleWebContent, ((ApplicationMediaGuru)getContext().getApplicationContext()).Translate("Pull-down-to-update"),m_conf);
							m_ArticleWidget.oView = m_ArticleView;
							UpdatePosition(iCurrentIndex+iDirection);
							return m_ArticleWidget;
						}
						@Override
						public WidgetTransition GetTransition(int iDirection) {							
							return iDirection > 0? WidgetTransition.SwipeLeft : WidgetTransition.SwipeRight;
						}
						@Override
						public WidgetStackMode GetStackMode(int iDirection) {
							return WidgetStackMode.Replace;
						}};						
					// This will create a fake widget with ContextButtons
					m_ArticleWidget.contextButtonOverride = new ContextOverride()
					{
						@Override
						public void OnClick() {
							// Works on the article now shown: web mode loads its link with
							// overview and wide viewport, the other mode renders the feed content
							// again with the article CSS.
							m_bArticleWebContent = !m_bArticleWebContent;
							m_ArticleView.myWebView.clearView();
							if (m_bArticleWebContent) {
								m_ArticleView.myWebView.getSettings().setLoadWithOverviewMode(true);
								m_ArticleView.myWebView.getSettings().setUseWideViewPort(true);								
								m_ArticleView.myWebView.loadUrl(oCurrent.sLink);
							}
							else {
								m_ArticleView.myWebView.getSettings().setLoadWithOverviewMode(false);
								m_ArticleView.myWebView.getSettings().setUseWideViewPort(false);
								m_ArticleView.InitRssArticle(oCurrent,m_ArticleCSSURL);

							}
						}
						@Override
						public Bitmap GetIcon() {
							// The icon shows the mode a tap will switch to: web while feed content
							// is shown.
							return m_bArticleWebContent==false? BitmapFactory.decodeResource(getResources(),R.drawable.web) :
								BitmapFactory.decodeResource(getResources(),R.drawable.btn_context_up);
						}
						@Override
						public Boolean IsEnabled() {
							return true;
						}};					

						// Pushed with a left swipe; swi must have been set through
						// SetSetupWidgetInterface beforehand.
						swi.SetupWidget(m_ArticleWidget, WidgetStackMode.Push, WidgetTransition.SwipeLeft);
				}
			}
		}
		@Override
		public void onClick(View v) {
			// Finds the tapped view among the holders; if no holder matches, i ends equal to the
			// item count. The call below passes a null parent.
			int i=0;
			for (WidgetRSSItemHolder rw : m_RSSItems.items)
			{
				if (v == rw.mView)
					break;
				i++;
			}
			onItemClick(null, v, i, i);
		}
	}

    @Override
    protected void onDetachedFromWindow() {
    	Log.d(tag,"Rss Window Detached!");
    }
	
}
