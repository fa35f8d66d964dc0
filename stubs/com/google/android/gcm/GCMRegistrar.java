// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry here).
// No push service is rebuilt: the device always passes the checks and holds no registration id.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void onDestroy(Context context) {
	}
}
