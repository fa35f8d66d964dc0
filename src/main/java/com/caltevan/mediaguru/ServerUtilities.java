/*
 * Posts the device id to the push server as a URL-encoded form and reports the outcome through
 * CommonUtilities.displayMessage. A network error and a non-200 reply both end in the same
 * IOException handler, which logs and displays the message instead of throwing.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers the device with the push server, and tells the screen the outcome.
 */
public final class ServerUtilities {

	static final String tag = "ServerUtilities";

	static void register(Context context, String id) {
		try {
			// The id is encoded first so characters such as & or = cannot split the form field,
			// and UTF-8 is named in both steps to match the charset in Content-Type.
			byte[] body = ("device_id=" + URLEncoder.encode(id, "UTF-8")).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(CommonUtilities.SERVER_URL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			conn.disconnect();
			// Any status but 200, even another 2xx, becomes an IOException, so it takes the same
			// log-and-display path as a failed connection.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("Post failed with error code " + status);
			CommonUtilities.displayMessage(context, "Device registered on server");
		} catch (IOException e) {
			Log.e(tag, "Failed to register on server: " + e);
			CommonUtilities.displayMessage(context, "Could not register device on server: " + e.getMessage());
		}
	}
}
