package com.caltevan.mediaguru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.lindab.taksystem2.R;

/**
 * Plays the host's part for the app under Robolectric: the content server on loopback, the
 * device's network and id, and the user's typing and taps.
 */
final class Host {

	static ContentServer server;

	static ContentServer server() throws IOException {
		if (server == null)
			server = new ContentServer(new File("stubs/brand"));
		return server;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh device: online or not, with its ANDROID_ID, and a form cache on this test's database. */
	static void device(boolean online) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device-1");
		Field instance = FormCache.class.getDeclaredField("m_FormCache");
		instance.setAccessible(true);
		instance.set(null, null);
		FormCache.createInstance(app());
	}

	/** Runs the main looper until done, waiting for the app's background work. */
	static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the launcher, types the three fields and presses Login. */
	static ActivityTestFlight login(String user, String password, String hostname) {
		ActivityTestFlight login = Robolectric.buildActivity(ActivityTestFlight.class).setup().get();
		((EditText) login.findViewById(R.id.Username)).setText(user);
		((EditText) login.findViewById(R.id.Password)).setText(password);
		((EditText) login.findViewById(R.id.Hostname)).setText(hostname);
		login.findViewById(R.id.Login).performClick();
		return login;
	}

	/** Starts the activity the app asked for last, as the system would. */
	static <T extends Activity> T follow(Class<T> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("not started: " + type.getSimpleName() + ", but " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in to the sample brand and waits until its main screen stands. */
	static ActivityMediaGuru start(String user, String password) throws Exception {
		login(user, password, server().host());
		final ActivityMediaGuru main = follow(ActivityMediaGuru.class);
		idleUntil(() -> main.activeWidget != null);
		return main;
	}
}
