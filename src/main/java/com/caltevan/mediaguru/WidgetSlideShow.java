/*
 * A layout that inflates a slideshow, downloads an XML list of image entries in the background,
 * and then shows the images one at a time in a ViewFlipper. A tap on the image pops the previous,
 * next and play controls in or out. The shared state is the entry list, dataIndex, bAutoPlay and
 * one Handler, which schedules both the autoplay ticker and the ticker that hides the counter.
 * Every move, whether from a button, the first load or autoplay, goes through SetImageIndex, which
 * keeps the index in range, refreshes the counter, and fetches and shows the image.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserSlideshow;
import com.caltevan.mediaguru.SAX.SaxParserSlideshowData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import se.lindab.taksystem2.R;

public class WidgetSlideShow extends RelativeLayout {
	
	public ViewFlipper imageFlipper = null;
	public ProgressBar imageProgressBar = null;
	public LinkedList<SaxParserSlideshowData> data = null;
	/**
	 * The index is -1 until the first image is shown, and the first SetImageIndex(1) moves it to
	 * 0.
	 */
	public Integer dataIndex = -1;
	public LinearLayout buttonLayout = null;
	
	public Boolean bAutoPlay = false;
	
	/**
	 * The Handler is bound to the constructing thread's looper, so both tickers run on that
	 * thread.
	 */
	public Handler timerHandler = new Handler();
	public SlideshowTicker timerTicker = new SlideshowTicker();
	
	public SlideshowCounterTicker counterTicker = new SlideshowCounterTicker();
	TextView slideshowCounter = null;
	
	public WidgetSlideShow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	SaxParserConfigData.Page.Widget m_conf = null;
	public WidgetSlideShow(Context context, SaxParserConfigData.Page.Widget conf) {
		super(context);
		
		m_conf = conf;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.slideshow, null);
		addView(rl, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

		imageFlipper = (ViewFlipper)findViewById(R.id.imageFlipper);
		imageProgressBar = (ProgressBar)findViewById(R.id.slideshowProgressbar);
		
		buttonLayout = (LinearLayout)findViewById(R.id.slideshowButtonLayout);
		// The controls start hidden and appear only through the popIn animation.
		buttonLayout.setVisibility(View.GONE);
		
		imageFlipper.setInAnimation(context, android.R.anim.fade_in);
		imageFlipper.setOutAnimation(context, android.R.anim.fade_out);
		
		slideshowCounter = (TextView)findViewById(R.id.slideshowCounter);
		
		
		popIn = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_popup);
		popOut = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_popout);
		
		// Clearing the animation at the end of popOut lets the tap handler tell a bar that is
		// already hidden from one that is still sliding out.
		popOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				buttonLayout.setVisibility(View.GONE);	
				buttonLayout.setAnimation(null);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		popIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				buttonLayout.setAnimation(null);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				buttonLayout.setVisibility(View.VISIBLE);	
			}
		});
		
		imageFlipper.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while the bar is hidden or still popping out brings it back in. A tap
				// while it is visible pops it out.
				if ((buttonLayout.getVisibility() == View.GONE)||(buttonLayout.getAnimation() == popOut)) {
					buttonLayout.startAnimation(popIn);
				} else if (buttonLayout.getVisibility() == View.VISIBLE) {
					buttonLayout.startAnimation(popOut);
				}
			}
		});
		
		ImageButton btnNext = (ImageButton)findViewById(R.id.btnSlideshowNext);
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetImageIndex(1);
			}
		});
		
		ImageButton btnPrev = (ImageButton)findViewById(R.id.btnSlideshowPrevious);
		btnPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetImageIndex(-1);
			}
		});
		
		ImageButton btnPlay = (ImageButton)findViewById(R.id.btnSlideshowPauseResume);
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing cancels the pending tick. Playing schedules the first advance after
				// imageDuration and hides the controls.
				if (bAutoPlay) {
					timerHandler.removeCallbacks(timerTicker);
					((ImageButton)v).setImageResource(android.R.drawable.ic_media_play);
					bAutoPlay = false;
				} else {
					timerHandler.postDelayed(timerTicker, m_conf.imageDuration);
					buttonLayout.startAnimation(popOut);
					((ImageButton)v).setImageResource(android.R.drawable.ic_media_pause);
					bAutoPlay = true;
				}
			}
		});
		
		// bAutoPlay is still false from its initializer here, so the play icon is shown at
		// construction.
		if (bAutoPlay) {
			btnPlay.setImageResource(android.R.drawable.ic_media_pause);
		} else {
			btnPlay.setImageResource(android.R.drawable.ic_media_play);
		}
		
		// Only the first configured source's content URL is loaded.
		new SlideshowDownloadTask().execute(conf.sources.get(0).contentURL);
		
	}
	
	private class SlideshowDownloadTask extends AsyncTask<String, Bitmap, Integer> {

		@Override
		protected Integer doInBackground(String ... feedURL) {
			ByteArrayOutputStream dataStream = NetworkUtil.getByteStream(feedURL[0]);
			String encoding = NetworkUtil.detectEncoding(dataStream);
			ByteArrayInputStream bais = new ByteArrayInputStream(dataStream.toByteArray());
			SaxParserSlideshow dataHandler = new SaxParserSlideshow();
	        try {
	        	InputSource is1 = new InputSource(new InputStreamReader(bais, encoding));
	        	SAXParserFactory spf = SAXParserFactory.newInstance();
	        	spf.setNamespaceAware(true);
		        SAXParser sp = spf.newSAXParser();
		        XMLReader xr = sp.getXMLReader();
		        // never resolve external entities of the downloaded feed
		        xr.setEntityResolver(new EntityResolver() {
		        	@Override
		        	public InputSource resolveEntity(String publicId, String systemId) {
		        		return new InputSource(new StringReader(""));
		        	}
		        });
		        xr.setContentHandler(dataHandler);
		        xr.parse(is1);
		        
	        } catch (UnsupportedEncodingException e) {
	        	e.printStackTrace();
	        } catch (SAXException e) {
	        	e.printStackTrace();
	        } catch (ParserConfigurationException e) {
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	        // The list is assigned on the background thread and first read in onPostExecute, which
	        // AsyncTask runs after doInBackground completes.
	        data = dataHandler.getData();
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... values) {
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// This moves from -1 to the first entry, then shows the controls unless autoplay is
			// on.
			SetImageIndex(1);
			if (!bAutoPlay) {
				buttonLayout.startAnimation(popIn);
			}
		}
	}
	
	/**
	 * Returns false and undoes the step when the move would leave the list. For example, with 5
	 * entries at index 4, +1 gives 5, which equals the size, so the index goes back to 4. Only
	 * steps of one are caught this way.
	 */
	private Boolean SetImageIndex(Integer delta) {
		dataIndex += delta;
		// The finally block runs on both early returns too, so the counter, such as "5/5", is
		// shown again each time, and its hide timer restarts at one second.
		try {
			if (dataIndex == data.size()) {
				dataIndex--;
				return false;
			} else if (dataIndex == -1){
				dataIndex++;
				return false;
			}
		} finally {
			slideshowCounter.setText((dataIndex+1) + "/" + data.size());
			slideshowCounter.setVisibility(View.VISIBLE);
			timerHandler.removeCallbacks(counterTicker);
			timerHandler.postDelayed(counterTicker, 1000);
		}
		
		// Only the current child is kept before the new one is added and showNext moves to it, so
		// the flipper holds at most two views and fades between them.
		View vc = imageFlipper.getCurrentView();
		imageFlipper.removeAllViews();
		imageFlipper.addView(vc);
		
		ImageView IV = new ImageView(this.getContext());
		
        // The image is fetched on the calling thread. If decoding fails, the bitmap is null and an
        // empty ImageView is still shown. An IOException is logged and the empty view is added the
        // same way.
        try {
        	Log.d("WidgetSlideShow", "Showing slideshow image: " + data.get(dataIndex).location);
        	InputStream is = NetworkUtil.OpenHttpConnection(data.get(dataIndex).location);
        	Bitmap b = BitmapFactory.decodeStream(is);
        	
        	if (b == null) {
        		Log.d("WidgetSlideShow", "NULL!!");
        	}
        	
        	IV.setImageBitmap(b);
        	if (is != null)
        		is.close();
        } catch (IOException e) {
        	Log.d("WidgetSlideShow", "Failed to download slideshow image: " + e.toString());
        }
		
		imageFlipper.addView(IV);
		imageFlipper.showNext();

		return true;
	}
	
	private class SlideshowCounterTicker implements Runnable {
		@Override
		public void run() {
			// Removing pending copies first means only one hide is queued, and it takes the
			// counter off the screen.
			timerHandler.removeCallbacks(counterTicker);
			slideshowCounter.setVisibility(View.GONE);
		}
	}
	
	private class SlideshowTicker implements Runnable {
		@Override
		public void run() {
			// The ticker reschedules itself only while SetImageIndex succeeds, so autoplay stops
			// at the last image.
			timerHandler.removeCallbacks(timerTicker);
			if (SetImageIndex(1)) {
				timerHandler.postDelayed(timerTicker, m_conf.imageDuration);
			}
		}
	}

	Animation popOut = null;
	Animation popIn = null;
}
