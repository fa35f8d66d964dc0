package com.caltevan.mediaguru;

import android.content.Context;

/**
 * Tells whether the device has a connected network, as the application checks it.
 */
public class ConnectionDetector {

	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		return ((ApplicationMediaGuru) context.getApplicationContext()).checkInternetConnection(0);
	}
}
