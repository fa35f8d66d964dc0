/*
 * Shows a local file, named by the "path" extra, full screen in a WebView. The back key is
 * swallowed, so a broadcast with action android.intent.action.DISMISS is what closes the screen.
 * The receiver for it is registered in onCreate and unregistered in onDestroy, which keeps the two
 * calls paired for the activity's lifetime.
 */
package com.caltevan.mediaguru;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import se.lindab.taksystem2.R;

public class GifWebActivity extends Activity {

	final static String tag = "GifWebActivity";
	WebView webView;
	String path; 
	Context context;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gifwebactivity);
		Log.d(tag, "onCreate");
		webView = (WebView) findViewById(R.id.gifWebView);
		context = this.getApplicationContext();
		Bundle extras = getIntent().getExtras();
		path = "file://" + extras.getString("path");

		// Register receiver for dismiss gif action.
		registerResponseReceiver();

		loadUrl();

	}

	private void registerResponseReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.DISMISS");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, intentFilter);
	}

	private void loadUrl() {
		Log.d(tag, "loadUrl");
		webView.loadUrl(path);
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true for ACTION_MOVE consumes drags, so the page cannot be scrolled.
				// Taps and other events still reach the WebView.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		webView.setInitialScale(100);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(100);
	}

	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy");
		// Must match the registerReceiver call in onCreate; otherwise the receiver outlives the
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back returns true without calling super, so it does nothing. Other keys return false and
		// get no default handling from the activity.
		switch (keyCode) {
		// Disable back button.
		case KeyEvent.KEYCODE_BACK:
			break;
		default:
			handled = false;
		}

		return handled;
	}

	// The custom broadcast receiver that receives gif dismiss intent's.
	public class ResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				// If intent is null, do not continue.
				Log.d(tag,
						"onReceive. intent was null! won't continue");
			} else {
				Log.d(tag, "onReceive!");
				Log.d(tag, "intent: " + intent);
				// The message is read only for logging. Any non-null intent that matches the
				// filter closes the activity.
				String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
				Log.d(tag, "message: " + message);
				finish();
			}
		}

	}
}
