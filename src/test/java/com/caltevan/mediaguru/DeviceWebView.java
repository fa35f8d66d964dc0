package com.caltevan.mediaguru;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, which also keeps every URL and javascript: call it was handed and the
 * initial scale it was given, and, as a device's does, gives the URL of the page it was given last.
 */
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
	int initialScale = -1;
	final List<String> loaded = new ArrayList<String>();

	@Implementation
	protected void setInitialScale(int scale) {
		initialScale = scale;
	}

	@Implementation
	protected void loadUrl(String url) {
		loaded.add(url);
		super.loadUrl(url);
	}

	@Implementation
	protected String getUrl() {
		return getLastLoadDataWithBaseURL() != null ? getLastLoadDataWithBaseURL().historyUrl : getLastLoadedUrl();
	}
}
