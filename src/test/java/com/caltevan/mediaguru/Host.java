package com.caltevan.mediaguru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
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

	/** The test's own held servers; a new test's device releases those of the test before. */
	static final List<Held> held = new ArrayList<Held>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A fresh device: online or not, location off, with its ANDROID_ID, its media provider, and a
	 * form cache on this test's database.
	 */
	static void device(boolean online) throws Exception {
		for (Held before : held)
			before.released.countDown();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device-1");
		Field instance = FormCache.class.getDeclaredField("m_FormCache");
		instance.setAccessible(true);
		instance.set(null, null);
		FormCache.createInstance(app());
		Field cookies = ShadowCookieManager.class.getDeclaredField("cookieManager");
		cookies.setAccessible(true);
		cookies.set(null, new DeviceCookies());
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Media.files.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** A device's WebView has no cookies for a link that is not http(s); Robolectric's throws. */
	static class DeviceCookies extends RoboCookieManager {
		@Override
		public String getCookie(String url) {
			return url.startsWith("http") ? super.getCookie(url) : null;
		}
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
		while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())))
			intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("not started: " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static WebView web(ActivityMediaGuru main) {
		return ((WidgetHTML4) main.actWidget.oView).getWebView();
	}

	/** Waits until the current HTML5 widget has loaded a page holding text, and gives that page. */
	static String page(ActivityMediaGuru main, String text) {
		idleUntil(() -> shadowOf(web(main)).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web(main)).getLastLoadDataWithBaseURL().data.contains(text));
		return shadowOf(web(main)).getLastLoadDataWithBaseURL().data;
	}

	/** A tap on a link in the current HTML5 widget's page. */
	static boolean tap(ActivityMediaGuru main, String url) {
		WebView web = web(main);
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** A finger's tap at the view's centre on screen, dispatched through the activity's window. */
	static void touch(Activity activity, View view) {
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A loopback server of the test's own that holds every request until released and then
	 * answers it with the body, so the test decides when a download ends.
	 */
	static class Held {
		final CountDownLatch released = new CountDownLatch(1);
		final HttpServer server;

		Held(byte[] body) throws IOException {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				try {
					released.await();
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} catch (InterruptedException e) {
					throw new IOException(e);
				} finally {
					exchange.close();
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			held.add(this);
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
		}
	}

	/** The user pulls the view down from its top and lets go. */
	static void pull(View view) {
		long now = SystemClock.uptimeMillis();
		float[] ys = { 10, 200, 300, 300 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, actions[i], 100, ys[i], 0));
	}

	/**
	 * The device's media provider: its scanner gives each file it is handed a content URI, and
	 * it serves the files so named, as a gallery does.
	 */
	public static class Media extends ContentProvider {
		static final Map<Uri, File> files = new HashMap<Uri, File>();

		static Uri add(File picture) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + (files.size() + 1));
			files.put(uri, picture);
			return uri;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { files.get(uri).getPath() });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Logs in to the sample brand and waits until its main screen stands. */
	static ActivityMediaGuru start(String user, String password) throws Exception {
		login(user, password, server().host());
		final ActivityMediaGuru main = follow(ActivityMediaGuru.class);
		idleUntil(() -> main.activeWidget != null);
		return main;
	}
}
