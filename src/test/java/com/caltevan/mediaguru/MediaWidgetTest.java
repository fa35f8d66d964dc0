/*
 * Checks the camera, slideshow and map widgets and push registration, all reached from the third
 * icon of the main screen. Pictures come in as activity results on the main activity, using files
 * on Robolectric's external storage that Host.Media turns into content URIs. The results are
 * checked through the widget's image view, the send dialog and uploads or toasts from the test
 * server. The slideshow and map tests advance the main looper to drive timers and location fixes.
 * The push test sends HTTP through the local server by way of the JVM proxy properties and clears
 * them afterwards.
 */
package com.caltevan.mediaguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import se.lindab.taksystem2.R;

/** Issue 7: the camera, slideshow and map widgets, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MediaWidgetTest {

	/**
	 * Opens the third icon and moves forward steps times: zero steps gives the slideshow, one the
	 * camera and two the map.
	 */
	static ActivityMediaGuru onMedia(int steps) throws Exception {
		ActivityMediaGuru main = Host.start("demo", "1234");
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(2).performClick();
		for (int i = 0; i < steps; i++)
			main.findViewById(R.id.buttonNavigationForward).performClick();
		// Drops intents started while opening the widget so each test reads only the ones it
		// causes.
		shadowOf(Host.app()).clearNextStartedActivities();
		return main;
	}

	static Bitmap shown(WidgetCamera camera) {
		return ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.cameraWidget_imageView)).getDrawable()).getBitmap();
	}

	/**
	 * Returns the send dialog after checking its title and that its first item is the one that
	 * confirms.
	 */
	static AlertDialog asked() {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Vill du skicka bilden?", shadowOf(ask).getTitle().toString());
		assertEquals("Ja", ask.getListView().getAdapter().getItem(0));
		return ask;
	}

	@Test
	public void cameraShowsThePictureUprightRotatesItAndSendsIt() throws Exception {
		Host.device(true);
		WidgetCamera camera = (WidgetCamera) onMedia(1).actWidget.oView;
		ActivityMediaGuru main = (ActivityMediaGuru) camera.getContext();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Rotating before any picture is taken must not open the send dialog; the same dialog
		// object stays the latest.
		camera.findViewById(R.id.cameraWidget_ImageButtonRotateLeft).performClick();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		camera.findViewById(R.id.cameraWidget_imageButton_startCamera).performClick();
		Intent shoot = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		assertEquals(photo, Host.Media.files.get(shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// A cancelled capture leaves the image empty and asks nothing.
		shadowOf(main).receiveResult(shoot, Activity.RESULT_CANCELED, null);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertNull(((ImageView) camera.findViewById(R.id.cameraWidget_imageView)).getDrawable());

		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// The saved picture is 40x30 with an EXIF rotation of 90 degrees, so shown upright it
		// becomes 30 wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		shadowOf(main).receiveResult(shoot, Activity.RESULT_OK, null);
		assertEquals(30, shown(camera).getWidth());
		asked();

		// One right rotation turns the 30x40 picture back to 40 wide, and the send question is
		// asked again.
		camera.findViewById(R.id.cameraWidget_ImageButtonRotateRight).performClick();
		assertEquals(40, shown(camera).getWidth());
		AlertDialog ask = asked();
		shadowOf(ask).clickOnItem(0);
		// Waits for any toast starting with "Bild", then requires the success text.
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Bild"));
		assertEquals("Bilden skickades", ShadowToast.getTextOfLatestToast());
		File received = Host.server().uploads.get(Host.server().uploads.size() - 1);
		assertEquals("temp.jpg", received.getName());
		// The upload must keep the file name and match the photo's length byte for byte in size.
		assertEquals(photo.length(), received.length());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPictureIsShownAndAFailedUploadIsReported() throws Exception {
		Host.device(true);
		WidgetCamera camera = (WidgetCamera) onMedia(1).actWidget.oView;
		ActivityMediaGuru main = (ActivityMediaGuru) camera.getContext();
		File picked = new File(Environment.getExternalStorageDirectory(), "holiday.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		camera.findViewById(R.id.cameraWidget_button_pickImage).performClick();
		Intent pick = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Host.Media.add registers the file and returns the content URI a gallery would hand back.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.Media.add(picked)));
		assertTrue(shown(camera).getWidth() > 0);

		File removed = new File(Environment.getExternalStorageDirectory(), "removed/holiday.jpg");
		// A URI for a file that does not exist clears the image instead of keeping the previous
		// one.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.Media.add(removed)));
		assertNull(((ImageView) camera.findViewById(R.id.cameraWidget_imageView)).getDrawable());
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
		// A file with a .jpg name but text contents cannot be decoded, so the refresh below must
		// leave the image empty.
		Files.write(notes.toPath(), "not a picture".getBytes());
		Util.chosenURI = Host.Media.add(notes); // as the activity hands it on when a device's getBitmap fails
		camera.onListener("refresh");
		assertNull(((ImageView) camera.findViewById(R.id.cameraWidget_imageView)).getDrawable());
		// A URI from a provider that does not exist must end in the error toast.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://no.such.provider/1")));
		assertEquals("Något gick fel. Försök igen", ShadowToast.getTextOfLatestToast());
		// Picks the good picture again so the send dialog opens for the upload below.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.Media.add(picked)));

		// Starting and stopping a server yields an address nothing listens on; pointing the upload
		// destination there makes the send fail.
		ContentServer gone = new ContentServer(new File("stubs/brand"));
		gone.stop();
		camera.m_conf.destinations.getFirst().destinationURL = "http://" + gone.host() + "/upload/picture";
		shadowOf(asked()).clickOnItem(0);
		Host.idleUntil(() -> "Något gick fel".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void slideshowStepsThroughThePlaylist() throws Exception {
		Host.device(true);
		WidgetSlideShow slides = (WidgetSlideShow) onMedia(0).actWidget.oView;
		// Waits until the first slide has loaded before reading the counter.
		Host.idleUntil(() -> slides.dataIndex == 0);
		TextView counter = (TextView) slides.findViewById(R.id.slideshowCounter);
		assertEquals("1/3", counter.getText().toString());
		assertEquals(View.VISIBLE, counter.getVisibility());
		Bitmap first = ((BitmapDrawable) ((ImageView) slides.imageFlipper.getCurrentView()).getDrawable()).getBitmap();
		assertEquals(Color.rgb(0xC6, 0x28, 0x28), first.getPixel(10, 10));
		// One second later the counter is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.GONE, counter.getVisibility());

		View bar = slides.findViewById(R.id.slideshowButtonLayout);
		assertEquals(View.VISIBLE, bar.getVisibility());
		slides.imageFlipper.performClick();
		// Tapping the picture starts the popOut animation on the button bar.
		assertEquals(slides.popOut, bar.getAnimation());

		View next = slides.findViewById(R.id.btnSlideshowNext);
		next.performClick();
		next.performClick();
		assertEquals("3/3", counter.getText().toString());
		// Next on the last slide does not wrap; the counter stays at 3/3.
		next.performClick();
		assertEquals("3/3", counter.getText().toString());
		slides.findViewById(R.id.btnSlideshowPrevious).performClick();
		slides.findViewById(R.id.btnSlideshowPrevious).performClick();
		// Three steps back from slide 3 stop at slide 1.
		slides.findViewById(R.id.btnSlideshowPrevious).performClick();
		assertEquals("1/3", counter.getText().toString());

		ImageButton play = (ImageButton) slides.findViewById(R.id.btnSlideshowPauseResume);
		play.performClick();
		// Pressing play swaps the button icon to pause.
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		// After 2000 ms of playing the show is on slide 2 and after 6000 ms more on slide 3; the
		// second press shows the play icon again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("2/3", counter.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals("3/3", counter.getText().toString());
		play.performClick();
		assertEquals(android.R.drawable.ic_media_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	/** On a device the SDK-sandbox check lets an ordinary app's activity through; SDK 35's host does not. */
	static void allowEmbeddedActivities() throws Exception {
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		Field field = flags.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		// Every boolean flag method of the proxy returns false.
		field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
				(proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
	}

	@Test
	public void mapShowsTheLocationsAndOpensAMarkersTarget() throws Exception {
		Host.device(true);
		allowEmbeddedActivities();
		ActivityMediaGuru main = Host.start("demo", "1234");
		// Puts a city in the form cache before the map widget is built.
		FormCache.getInstance().SetValueFromURL(main.conf.findWidgetByUrl("npr://start/detail"), "http://x/?city=Stockholm");
		LocationManager locations = (LocationManager) Host.app().getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(2).performClick();
		main.findViewById(R.id.buttonNavigationForward).performClick();
		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertEquals("map", main.actWidget.name);
		MapsActivity maps = (MapsActivity) main.getLocalActivityManager().getActivity("WidgetMaps");
		GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The map is filled in the background, so the test waits until both markers exist.
		Host.idleUntil(() -> map.markers.size() == 2);
		Marker newsroom = map.markers.get(0);
		assertEquals("Newsroom", newsroom.title);
		assertEquals("Where the news is made", newsroom.snippet);
		assertEquals(59.3293, newsroom.position.latitude, 1e-9);
		assertEquals(18.0686, newsroom.position.longitude, 1e-9);
		assertEquals("Harbour", map.markers.get(1).title);
		// A separate MapsActivity registers itself for location updates and must unregister when
		// destroyed.
		ActivityController<MapsActivity> closed = Robolectric.buildActivity(MapsActivity.class, maps.getIntent()).setup();
		LocationManager closedLocations = (LocationManager) closed.get().getSystemService(LocationManager.class);
		assertTrue(shadowOf(closedLocations).getLocationUpdateListeners().contains(closed.get()));
		closed.destroy();
		assertFalse(shadowOf(closedLocations).getLocationUpdateListeners().contains(closed.get()));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(59.33);
		fix.setLongitude(18.07);
		fix.setTime(System.currentTimeMillis());
		LocationManager mapLocations = (LocationManager) maps.getSystemService(LocationManager.class);
		// Repeats the fix until the map camera moves, which must then sit at zoom 15 on the fix's
		// latitude.
		Host.idleUntil(() -> {
			shadowOf(mapLocations).simulateLocation(fix);
			return map.camera != null;
		});
		assertEquals(15, map.camera.zoom, 0);
		assertEquals(59.33, map.camera.target.latitude, 1e-9);

		// Clicking the first marker's info window takes the main screen to the feed widget.
		map.clickInfoWindow(newsroom);
		assertEquals("feed", main.actWidget.name);
	}

	@Test
	public void pushRegistersTheDeviceAndShowsTheMessage() throws Exception {
		Host.device(true);
		// Routes HTTP through the test server by setting the JVM proxy properties; the port is the
		// part after ':' in host().
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Host.server().host().split(":")[1]);
		try {
			// Logs in, then builds the activity from the intent the login started.
			Host.login("demo", "1234", Host.server().host());
			ActivityController<ActivityMediaGuru> screen = Robolectric.buildActivity(ActivityMediaGuru.class,
					shadowOf(Host.app()).getNextStartedActivity()).setup();
			Host.idleUntil(() -> screen.get().activeWidget != null);
			Host.idleUntil(() -> ShadowToast.showedToast("New Message: Device registered on server"));
			assertTrue(Host.server().requests.contains("POST /device_push/upload_device_id.php"));
			assertEquals("demo-device-1", Host.server().fields.get("device_id"));
			PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
			// The wake lock taken for the message must be released once it is shown.
			assertFalse(lock.isHeld());

			int receivers = shadowOf(Host.app()).getRegisteredReceivers().size();
			screen.pause().stop().destroy();
			// Destroying the screen must unregister two broadcast receivers.
			assertEquals(receivers - 2, shadowOf(Host.app()).getRegisteredReceivers().size());
		} finally {
			// Clears the proxy properties so later tests connect directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
