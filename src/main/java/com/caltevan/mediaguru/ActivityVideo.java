/*
 * Plays the video whose URL arrives in the "URL" intent extra, keeping a progress bar and loading
 * text visible until the player reports it is prepared. Playback then starts. On completion the
 * activity returns RESULT_OK with an empty intent and finishes. On error only the progress bar is
 * hidden.
 */
package com.caltevan.mediaguru;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.lindab.taksystem2.R;

public class ActivityVideo extends Activity implements OnPreparedListener, OnErrorListener, OnCompletionListener
{
	WidgetVideo wv;
	ProgressBar pb;
	TextView tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
						
		setContentView(R.layout.video_layout);
		
		wv = (WidgetVideo)findViewById(R.id.videoView);
		pb = (ProgressBar)findViewById(R.id.videoSplash);
		tv = (TextView)findViewById(R.id.textVideoLoading);
		wv.setOnPreparedListener(this);
		wv.setOnErrorListener(this);
		wv.setOnCompletionListener(this);
				
		// The starting intent must carry a "URL" string extra; with no extras at all getExtras()
		// returns null and this line throws.
		wv.Init(getIntent().getExtras().getString("URL"));
	}

	@Override
	//Called when the media file is ready for playback.
	public void onPrepared(MediaPlayer mp) 
	{
		// The background step does nothing; onPostExecute runs on the UI thread, so hiding the
		// views and starting playback happen there after this callback returns.
		new AsyncTask<Integer, Integer, Integer> ()
		{
			@Override
			protected Integer doInBackground(Integer... params) 
			{				
				return 0;
			}

			@Override 
            protected void onPostExecute(Integer result)  
            {
				//Hide the progress bar
				pb.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
				
				wv.start();
            }
		}.execute(0);
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		//Hide the progress bar
		pb.setVisibility(View.GONE);
		// MediaPlayer treats false as unhandled and then calls the completion listener, which here
		// finishes with RESULT_OK; the loading text stays visible until then.
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		//Let the main activity know it's finished.
		Intent intent = new Intent();        
        setResult(RESULT_OK, intent);
        finish();        
	}
}
