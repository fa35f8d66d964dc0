/*
 * Exercises how the main screen routes tapped links and fills page templates, driving each case
 * through the Host helpers against the local content server. Phone, message and mail links should
 * start an external app, and browser links should open the browser. npr links push a widget with a
 * given source, and links to pages on the server either open a destination or land in the form
 * cache. The content table, sync XML, page commands and location commands are checked by reading
 * the stored rows, the rendered page or the text delivered to a CommandHandler callback. Most
 * tests take the intent under test from started(), so intents launched earlier must be drained
 * first.
 */
package com.caltevan.mediaguru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;

import com.caltevan.mediaguru.tables.En_contentsManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lindab.taksystem2.R;

/** Issue 4: link routing, the content table, sync XML, the form cache and page commands. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

	/**
	 * Pops the next activity intent the application was asked to start, or null when none is
	 * queued, so each call sees a fresh intent.
	 */
	static Intent started() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	/**
	 * Root of the branded pages on the test server; the host part includes the port that
	 * Host.server() listens on.
	 */
	static String base() throws Exception {
		return "http://" + Host.server().host() + "/html/BrandApp/";
	}

	/** The main screen, moved on to the favourites widget, which has no destinations. */
	static ActivityMediaGuru onFavorites() throws Exception {
		// Logs in with the demo account; the two forward clicks that follow move from the home
		// widget to favorites.
		ActivityMediaGuru main = Host.start("demo", "1234");
		main.findViewById(R.id.buttonNavigationForward).performClick();
		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertEquals("favorites", main.actWidget.name);
		// Drains an intent queued during startup or navigation so the first started() in a test
		// returns the tap's intent.
		started();
		return main;
	}

	@Test
	public void phoneAndMessageLinksStartTheirApps() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = onFavorites();
		// Host.tap returns whether the link was handled; the tel: URI must reach the dialer
		// unchanged.
		assertTrue(Host.tap(main, "tel:+46812345678"));
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+46812345678", dial.getDataString());

		assertTrue(Host.tap(main, "smsto:+46700000000"));
		assertEquals("smsto:+46700000000", started().getDataString());

		assertTrue(Host.tap(main, "cmd://ios/sms?to=+46700000001"));
		assertEquals("+46700000001", started().getStringExtra("address"));

		// The body is percent-encoded and must arrive decoded: %3A, %2F and %40 become ':', '/'
		// and '@'.
		assertTrue(Host.tap(main, "cmd://native/sms?body=See%3A%2F%2Fdemo.example%40home"));
		assertEquals("See://demo.example@home", started().getStringExtra("sms_body"));
	}

	@Test
	public void mailLinksFillASendIntent() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = onFavorites();
		// CC is written in upper case here, and %20 in the body must become a space.
		assertTrue(Host.tap(main, "mailto:info@demo.example?subject=Hello&body=Hi%20there&CC=boss@demo.example"));
		Intent mail = started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@demo.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi there ", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] { "boss@demo.example, " }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		// Without an attachment parameter no stream is added to the send intent.
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// The internal-mailto scheme with an encoded '@' (%40) must still yield a plain address;
		// attachment=loadImage without a stored photo does not stop the intent.
		assertTrue(Host.tap(main, "internal-mailto:desk%40demo.example?subject=Tip&attachment=loadImage"));
		mail = started();
		assertArrayEquals(new String[] { "desk@demo.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Tip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void browserLinksOpenTheBrowser() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		// The home screen is used here, not favorites; the last assertion checks that opening the
		// browser leaves the home widget active.
		started();
		assertTrue(Host.tap(main, "http://www.facebook.com/demo"));
		assertEquals("http://www.facebook.com/demo", started().getDataString());
		assertTrue(Host.tap(main, "http://tickets.example/concert"));
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://tickets.example/concert", browser.getDataString());
		assertEquals("home", main.actWidget.name);
	}

	@Test
	public void nprLinksPushTheirWidgetWithTheGivenSource() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		String feed = base() + "feeds/sport.atom.xml";
		// %3E is an encoded '>', so this is the "feed=>URL" form of passing a source; the pushed
		// widget becomes the second entry on the stack.
		assertTrue(Host.tap(main, "npr://news/feed=%3E" + feed));
		assertEquals("feed", main.actWidget.name);
		assertEquals(feed, main.actWidget.sources.getFirst().contentURL);
		assertEquals(2, main.activeWidget.size());

		// Pops the pushed widget so each of the three source syntaxes starts again from one widget
		// on the stack.
		main.onBackPressed();
		// Here the source follows an '&' directly after the widget path.
		assertTrue(Host.tap(main, "npr://start/favorites&" + base() + "pages/about.html"));
		assertEquals("favorites", main.actWidget.name);
		assertEquals(base() + "pages/about.html", main.actWidget.sources.getFirst().contentURL);
		assertEquals(2, main.activeWidget.size());

		main.onBackPressed();
		// In the ";source=" form the source keeps its own query, including its '&', instead of
		// being split at it.
		assertTrue(Host.tap(main, "npr://news/feed;source=" + base() + "feeds/news.rss?a=1&b=2"));
		assertEquals("feed", main.actWidget.name);
		assertEquals(base() + "feeds/news.rss?a=1&b=2", main.actWidget.sources.getFirst().contentURL);
		assertEquals(2, main.activeWidget.size());
	}

	@Test
	public void otherLinksAreStoredAndOpenTheDestination() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		String link = base() + "pages/about.html?topic=harbour";
		assertTrue(Host.tap(main, link));
		assertEquals("detail", main.actWidget.name);
		assertEquals(link, main.actWidget.sources.getFirst().contentURL);
		// The tapped URL is also written to the content table under the row key that joins the
		// start page, home widget and source URL.
		assertEquals(link, new En_contentsManager(main).getRow("start_home_source_URL").getBody());

		// A link with a query is matched to the detail widget's page; each parameter lands in the
		// form cache as start/detail/<name>, and an empty value is stored as "".
		assertTrue(Host.tap(main, base() + "pages/about.html?city=Lund&empty="));
		assertEquals("favorites", main.actWidget.name);
		assertEquals("Lund", FormCache.getInstance().GetValue("start/detail/city"));
		assertEquals("", FormCache.getInstance().GetValue("start/detail/empty"));

		// A link to a host outside the configuration is not handled, so tap returns false and the
		// active widget stays the same.
		assertFalse(Host.tap(main, "http://elsewhere.example/page.html"));
		assertEquals("favorites", main.actWidget.name);
	}

	@Test
	public void pickImageAsksForCameraOrGalleryAndKeepsThePhotoForMail() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = onFavorites();
		// The pickimage command opens a chooser whose first item takes a photo and whose second
		// picks one from the gallery.
		assertTrue(Host.tap(main, "npr://camera//pickimage"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ta ett foto", ask.getListView().getAdapter().getItem(0));
		assertEquals("Välj ett foto", ask.getListView().getAdapter().getItem(1));
		shadowOf(ask).clickOnItem(1);
		Intent gallery = started();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = started();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		// Host.Media maps the capture URI back to a file; the app must aim the camera at temp.jpg
		// on external storage.
		assertEquals(photo, Host.Media.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// Writes a PNG through the content resolver, standing in for what a camera app would save
		// at the output URI.
		try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The activity is rebuilt from saved state before the result comes back, so the pending
		// photo must survive recreation.
		Bundle state = new Bundle();
		main.onSaveInstanceState(state);
		ActivityMediaGuru again = Robolectric.buildActivity(ActivityMediaGuru.class, main.getIntent()).setup(state).get();
		Host.idleUntil(() -> again.activeWidget != null);
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		// A PNG begins with byte 0x89, so a first byte of 0xFF shows the file was rewritten when
		// the result arrived.
		assertEquals((byte) 0xFF, Files.readAllBytes(photo.toPath())[0]);

		assertTrue(Host.tap(again, "mailto:desk@demo.example?subject=Photo&attachment=loadImage"));
		// With attachment=loadImage the send intent streams the photo kept from the recreated
		// activity.
		assertEquals(Uri.fromFile(photo), started().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void syncXmlStoresRowsAndShowsThemAsATable() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		main.findViewById(R.id.buttonNavigationForward).performClick();
		// Pulls the sync_xml link out of the rendered cmd_link page; the href holds "&amp;", which
		// is turned back into '&' before tapping.
		Matcher link = Pattern.compile("href=\"(cmd_link://sync_xml[^\"]*)\"").matcher(Host.page(main, "cmd_link"));
		assertTrue(link.find());
		assertTrue(Host.tap(main, link.group(1).replace("&amp;", "&")));
		assertEquals("favorites", main.actWidget.name);
		String table = Host.page(main, "favorite");
		// Asserts the synced rows render as one paragraph per row on the favorites page.
		assertTrue(table, table.contains("<p class=\"favorite\">Anna 111</p><p class=\"favorite\">Bertil 222</p>"));

		String refURL = "http://" + Host.server().host() + "/sync/favorites";
		// Resends id 2 with the same name plus a new id 3, all under the same table URL as the
		// first sync.
		String again = "<data><id>2</id><table>" + refURL + "</table><column><field>name</field><value>Bertil</value></column>"
				+ "<id>3</id><column><field>name</field><value>Cecilia</value></column></data>";
		Host.tap(main, "cmd_link://sync_xml;" + URLEncoder.encode(again, "UTF-8"));
		En_contentsManager rows = new En_contentsManager(main);
		// After the second sync the table URL lists ids 1, 2 and 3, and external id 2 matches two
		// rows.
		assertEquals("[1, 2, 3]", rows.getListOfIdsFromRefUrl(refURL).toString());
		assertEquals(2, rows.getRowsWithExtId("2").size());
		assertEquals("favorites", main.actWidget.name);
		// A payload that is not XML leaves the stored ids unchanged.
		Host.tap(main, "cmd_link://sync_xml;nothing");
		assertEquals("[1, 2, 3]", rows.getListOfIdsFromRefUrl(refURL).toString());
	}

	@Test
	public void formCacheFindsValuesByEveryKeyForm() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		FormCache cache = FormCache.getInstance();
		// The query shows three decodings: %C3%B6 is UTF-8 for 'ö', '+' becomes a space and an
		// empty zip is kept as "".
		cache.SetValueFromURL(main.conf.findWidgetByUrl("npr://start/detail"), base() + "pages/detail.html?city=G%C3%B6teborg&zip=&street=Main+street");
		// The same value is found by the full npr key, by the short widget path and with any word
		// in the source position.
		assertEquals("Göteborg", cache.GetValue("npr://start/detail/source/form/city"));
		assertEquals("Göteborg", cache.GetValue("start/detail/city"));
		assertEquals("Göteborg", cache.GetValue("npr://start/detail/any/form/city"));
		assertEquals("Main street", cache.GetValue("start/detail/street"));
		assertEquals("", cache.GetValue("start/detail/zip"));
		// A key for another widget that was never set reads back as "".
		assertEquals("", cache.GetValue("start/home/city"));
	}

	@Test
	public void pageCommandsAreReplaced() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		// Host.page waits for a rendered page containing the given text and returns its HTML.
		String first = Host.page(main, "Welcome");
		assertTrue(first.contains("Device: demo-device-1"));
		// No detail page has been visited yet, so the last-detail placeholder is empty.
		assertTrue(first.contains("Last detail page: </p>"));
		assertTrue(first.contains("<a href=\"npr://camera//pickimage\"><img src=\"file:///android_asset/camerabutton.png\" /></a>"));
		// The camera input of the template must be replaced entirely by the camera link.
		assertFalse(first.contains("type=\"camera\""));

		main.findViewById(R.id.buttonNavigationForward).performClick();
		// Visiting detail and storing a city makes both the last-detail URL (without its query)
		// and the city show up on the home page after a pull to refresh.
		FormCache.getInstance().SetValueFromURL(main.actWidget, base() + "pages/detail.html?city=Lund");
		main.onBackPressed();
		Host.pull(main.actWidget.oView);
		String again = Host.page(main, "Your city: Lund");
		assertTrue(again, again.contains("Last detail page: " + base() + "pages/detail.html</p>"));
		assertTrue(again.contains("Your city: Lund"));

		String[] lines = { "{cmd:get_value(npr://no/such/source/row)}|{cmd:get_devicetoken}" };
		// In the static form an unknown source gives "undefined", while the device token command
		// is filled in from the test device.
		assertEquals("undefined|demo-device-1", CommandHandler.ApplyCommandsStatic(main, lines, null)[0]);
		lines = new String[] { "{cmd:get_value(npr://no/such/row)}|" };
		assertEquals("undefined|", CommandHandler.ApplyCommandsStatic(main, lines, null)[0]);
		String[] delivered = new String[1];
		CommandHandler handler = new CommandHandler();
		handler.m_Callback = (data, extra) -> delivered[0] = data[0];
		// Through the callback the same unknown value comes back empty, so the delivered text is
		// just "|".
		handler.ApplyCommands(main, new String[] { "{cmd:get_value(npr://no/such/row)}|" }, null);
		assertEquals("|", delivered[0]);

		// Two http links and two unknown get_value commands, plus a camera input, are fed in at
		// once.
		String page = ((WidgetHTML4) main.actWidget.oView).parseCmdsInHTML("<p><a href=\"http://a.example/\">A</a> "
				+ "<a href=\"http://b.example/\">B</a>{cmd:get_value(npr://no/such/row)}{cmd:get_value(npr://no/such/other)}</p><input type=\"camera\"/>");
		// Expected output: both hrefs get the mghttp scheme, the two unknown commands yield one
		// "undefined", and the camera input becomes the camera link with a hidden attachment
		// field.
		assertEquals("<p><a href=\"mghttp://a.example/\">A</a> <a href=\"mghttp://b.example/\">B</a>undefined</p>"
				+ "<a href=\"npr://camera//pickimage\"><img src=\"file:///android_asset/camerabutton.png\" /></a>"
				+ "<input type=\"hidden\" name=\"attachment\" value=\"loadImage\"/></input>", page);
	}

	@Test
	public void locationCommandsTakeTheFirstFixOrNothing() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		LocationManager locations = (LocationManager) main.getSystemService(LocationManager.class);
		((android.widget.RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(3).performClick();
		// With no location provider enabled both coordinates are blank, leaving two spaces before
		// the closing tag.
		assertTrue(Host.page(main, "You are at").contains("You are at  </p>"));
		FormCache.getInstance().SetValueFromURL(main.conf.findWidgetByUrl("npr://start/detail"), base() + "pages/detail.html?city=Lund");
		List<String> delivered = new ArrayList<String>();
		CommandHandler off = new CommandHandler();
		off.m_Callback = (data, extra) -> delivered.add(data[0] + extra);
		// With no provider enabled the latitude command gives nothing at once; the callback
		// appends the extra, so "Lund" plus "!" is delivered.
		off.ApplyCommands(main, new String[] { "{cmd:get_latitude}{cmd:get_value(start/detail/city)}" }, "!");
		assertEquals("[Lund!]", delivered.toString());

		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		delivered.clear();
		// Two handlers wait for a fix at the same time, each with its own extra.
		CommandHandler first = new CommandHandler(), second = new CommandHandler();
		first.m_Callback = off.m_Callback;
		second.m_Callback = off.m_Callback;
		first.ApplyCommands(main, new String[] { "a {cmd:get_latitude}" }, 1);
		second.ApplyCommands(main, new String[] { "b {cmd:get_longitude}" }, 2);
		Location near = new Location(LocationManager.NETWORK_PROVIDER);
		near.setLatitude(55.6);
		near.setLongitude(13.0);
		near.setTime(System.currentTimeMillis());
		// Two fixes are simulated, idling the main looper after each so queued updates are
		// delivered.
		for (int i = 0; i < 2; i++) {
			shadowOf(locations).simulateLocation(near);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[a 55.61, b 13.02]", delivered.toString());
		// Once both handlers have their answer no location listener stays registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		delivered.clear();
		first.ApplyCommands(main, new String[] { "c {cmd:get_latitude}" }, 3);
		// With no fix within FIX_WAIT_MILLIS the command is left empty, so "c " plus the extra 3
		// is delivered as "c 3".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CommandHandler.FIX_WAIT_MILLIS));
		assertEquals("[c 3]", delivered.toString());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		Host.tap(main, base() + "pages/about.html?{cmd:get_devicetoken}");
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(59.33);
		fix.setLongitude(18.07);
		fix.setTime(System.currentTimeMillis());
		// Keeps simulating the fix until the web view's last loaded data contains the latitude,
		// since the fix may arrive before the page's request for it.
		Host.idleUntil(() -> {
			shadowOf(locations).simulateLocation(fix);
			return shadowOf(Host.web(main)).getLastLoadDataWithBaseURL().data.contains("59.33");
		});
		assertTrue(Host.page(main, "59.33").contains("You are at 59.33 18.07</p>"));
	}
}
