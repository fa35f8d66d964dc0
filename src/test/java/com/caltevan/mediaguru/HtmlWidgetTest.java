/*
 * Drives the app under Robolectric against the stub content server, with DeviceWebView recording
 * what each WebView was handed. Each test starts a fresh online device through Host.device and
 * logs in with Host.start. It then works the widgets through clicks, link taps and the web view
 * client's callbacks, and checks what was loaded, requested or started. Host.Held servers let a
 * test choose when a download completes.
 */
package com.caltevan.mediaguru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.RadioGroup;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;

import java.io.File;
import java.net.Authenticator;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import se.lindab.taksystem2.R;

/** Issue 5: HTML5 and OpenContent widgets, PDF links, the progress GIF and the ad banner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class HtmlWidgetTest {

	/**
	 * The sample brand's HTML folder on the stub server. The page URLs in these tests are built
	 * from it.
	 */
	static String base() throws Exception {
		return "http://" + Host.server().host() + "/html/BrandApp/";
	}

	/**
	 * Reads Host.server directly, so base or Host.start must run first. The prefix match also
	 * counts the same path with a query string added.
	 */
	static int served(String path) {
		int count = 0;
		for (String request : Host.server.requests)
			if (request.startsWith("GET /html/BrandApp/" + path))
				count++;
		return count;
	}

	@Test
	public void html5PageIsFetchedWithCommandsAndFollowsTheWidgetSettings() throws Exception {
		Host.device(true);
		// Set before login, so the cookie already exists when the widget first fetches home.html.
		// The request log line below shows it was sent.
		CookieManager.getInstance().setCookie("http://" + Host.server().host() + "/", "session=abc");
		ActivityMediaGuru main = Host.start("demo", "1234");
		WebView web = Host.web(main);
		Host.page(main, "Welcome");
		assertEquals(base() + "pages/home.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(Host.server().requests.contains("GET /html/BrandApp/pages/home.html Cookie: session=abc"));
		assertEquals("DemoBrowser/1.0", web.getSettings().getUserAgentString());
		assertEquals(50, ((DeviceWebView) Shadow.extract(web)).initialScale);
		MotionEvent drag = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
		// The home widget returns false, so a drag reaches the web view. The detail widget below
		// returns true for the same event.
		assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, drag));

		// Counted before the pull, so the wait ends only on a new fetch and not on the first one.
		int fetched = served("pages/home.html");
		Host.pull(main.actWidget.oView);
		Host.idleUntil(() -> served("pages/home.html") > fetched);

		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertTrue(shadowOf(Host.web(main)).getOnTouchListener().onTouch(Host.web(main), drag));

		SaxParserConfigData.Page.Widget home = main.conf.findWidgetByUrl("npr://start/home");
		home.zoomLevel = "0.05";
		// A fresh WidgetHTML4 built from the changed widget takes its scale from zoomLevel. With
		// "0.05" it records 0, against 50 for the home page above.
		assertEquals(0, ((DeviceWebView) Shadow.extract(new WidgetHTML4(main, home, "").getWebView())).initialScale);

		String[] login = new String[2];
		HttpAuthHandler answer = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				login[0] = user;
				login[1] = password;
			}

			@Override
			public void cancel() {
				login[0] = "cancelled";
			}
		};
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, answer, "elsewhere.example", "brand");
		assertArrayEquals(new String[] { "cancelled", null }, login);
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, answer, "127.0.0.1", "brand");
		assertArrayEquals(new String[] { "reader", "secret" }, login);
		// requestPasswordAuthentication asks the default Authenticator, so these two lines show
		// one is set that answers the same way, by host.
		assertEquals("reader", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 80, "http", "brand", "basic").getUserName());
		assertNull(Authenticator.requestPasswordAuthentication("elsewhere.example", null, 80, "http", "brand", "basic"));
	}

	@Test
	public void attachingAgainRefetchesWhenTheSourceChanged() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		main.findViewById(R.id.buttonNavigationForward).performClick();
		Host.page(main, "Detail");
		// Back detaches the detail widget. Changing its source before going forward checks that
		// attaching again loads the new URL rather than the earlier page.
		main.onBackPressed();
		main.conf.findWidgetByUrl("npr://start/detail").sources.getFirst().contentURL = base() + "pages/about.html";
		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertTrue(Host.page(main, "About Demo Media").contains("About Demo Media"));
	}

	@Test
	public void linksInsideThePageAreRouted() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		shadowOf(Host.app()).clearNextStartedActivities();
		assertTrue(Host.tap(main, "brwsr://http//www.demo.example/"));
		Intent browser = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.demo.example/", browser.getDataString());

		// An "mg" prefix before an ordinary URL opens it in the detail widget, keeping its query
		// string.
		assertTrue(Host.tap(main, "mg" + base() + "pages/about.html?from=home"));
		assertEquals("detail", main.actWidget.name);
		assertEquals(base() + "pages/about.html?from=home", main.actWidget.sources.getFirst().contentURL);

		WebView detail = Host.web(main);
		shadowOf(detail).getWebViewClient().onPageStarted(detail, base() + "pages/detail.html?city=Uppsala", null);
		// A query parameter of a page being started is kept in FormCache under a key such as
		// start/detail/city.
		assertEquals("Uppsala", FormCache.getInstance().GetValue("start/detail/city"));

		main.onBackPressed();
		WebView home = Host.web(main);
		// From home, a page start for another URL moves to the detail widget and makes that URL
		// its source.
		shadowOf(home).getWebViewClient().onPageStarted(home, base() + "pages/about.html?seen=1", null);
		assertEquals("detail", main.actWidget.name);
		assertEquals(base() + "pages/about.html?seen=1", main.actWidget.sources.getFirst().contentURL);

		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(3).performClick();
		Host.page(main, "About Demo Media");
		assertFalse(Host.tap(main, "http://elsewhere.example/page.html"));
		// The {cmd:get_devicetoken} placeholder is replaced with the ANDROID_ID that Host.device
		// set, as the request log shows.
		assertTrue(Host.tap(main, base() + "pages/home.html?device={cmd:get_devicetoken}"));
		Host.page(main, "Welcome");
		assertTrue(Host.server().requests.contains("GET /html/BrandApp/pages/home.html?device=demo-device-1"));
		View context = main.findViewById(R.id.buttonContext);
		assertTrue(context.isEnabled());
		context.performClick();
		// The context button returns to the previous page, About Demo Media, and is disabled
		// afterwards.
		Host.page(main, "About Demo Media");
		assertFalse(context.isEnabled());
	}

	@Test
	public void openContentPageShowsTheSearchHitsInTheDocumentTemplate() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		// The stylesheet comes from a Held server, so the page is first built before the style has
		// arrived.
		Host.Held css = new Host.Held(Files.readAllBytes(new File("stubs/brand/html/BrandApp/pages/article.css").toPath()));
		SaxParserConfigData.Page.Widget story = main.conf.findWidgetByUrl("npr://news/story");
		story.sources.getFirst().styleCSSURL = css.url("article.css");
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		for (int i = 0; i < 3; i++)
			main.findViewById(R.id.buttonNavigationForward).performClick();
		assertEquals("story", main.actWidget.name);
		String page = shadowOf(Host.web(main)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h2>Ferry timetable changes</h2>"));
		assertTrue(page.contains("<p class=\"leadin\">New ferry times from Monday.</p>"));
		assertTrue(page.contains("<img src=\"http://" + Host.server().host() + "/opencontent/objects/img7/files/preview.jpg\" />"));
		// Only the matching hit is shown, Town hall is left out, and the held stylesheet is not
		// yet in the page.
		assertFalse(page.contains("Town hall"));
		assertFalse(page.contains("h6 { color: #888888; }"));

		css.released.countDown();
		// Each new WidgetHTML4 for the story builds its page again. Once the CSS is released, that
		// page includes the stylesheet's text.
		Host.idleUntil(() -> shadowOf(new WidgetHTML4(main, story, "").getWebView()).getLastLoadDataWithBaseURL().data
				.contains("h6 { color: #888888; }"));
		story.sources.getFirst().styleCSSURL = null;
		page = shadowOf(new WidgetHTML4(main, story, "").getWebView()).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h2>Ferry timetable changes</h2>"));

		// With the same source listed twice, a new widget loads no data at all.
		story.sources.add(story.sources.getFirst());
		assertEquals(null, shadowOf(new WidgetHTML4(main, story, "").getWebView()).getLastLoadDataWithBaseURL());
	}

	@Test
	public void pdfLinksAreDownloadedAndOpened() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		shadowOf(Host.app()).clearNextStartedActivities();
		// The app claims a .pdf link. It shows a progress dialog, downloads the file under pdf/ on
		// external storage and starts a viewer for it.
		assertTrue(Host.tap(main, base() + "pdf/guide.pdf"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		Intent view = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File pdf = new File(Environment.getExternalStorageDirectory(), "pdf/guide.pdf");
		assertEquals(pdf.getPath(), view.getData().getPath());
		assertTrue(pdf.length() > 0);
		Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		// The user and password in the URL are used for this download. Afterwards the default
		// Authenticator still answers nothing for another host.
		String secured = base().replace("http://", "http://editor:pdfpass@") + "pdf/private/report.pdf";
		assertTrue(Host.tap(main, secured));
		Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "pdf/report.pdf").length() > 0);
		assertNull(Authenticator.requestPasswordAuthentication("elsewhere.example", null, 80, "http", "brand", "basic"));

		// A missing file still shows the dialog, which then closes.
		assertTrue(Host.tap(main, base() + "pdf/missing.pdf"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void progressGifShowsWhileAPdfDownloads() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		Host.Held pdf = new Host.Held(Files.readAllBytes(new File("stubs/brand/html/BrandApp/pdf/guide.pdf").toPath()));
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(3).performClick();
		shadowOf(Host.app()).clearNextStartedActivities();
		// The Held server keeps the download open, so the progress GIF screen is started and stays
		// up.
		assertTrue(Host.tap(main, pdf.url("guide.pdf")));
		Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		GifWebActivity gif = Host.follow(GifWebActivity.class);
		WebView web = (WebView) gif.findViewById(R.id.gifWebView);
		File image = new File(main.getFilesDir(), "progress.gif");
		assertEquals("file://" + image.getPath(), shadowOf(web).getLastLoadedUrl());
		assertTrue(image.length() > 0);
		// Back is ignored while the download runs. The activity finishes only once the PDF arrives
		// and the viewer is started.
		gif.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		gif.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Host.app()).clearNextStartedActivities();
		assertFalse(gif.isFinishing());

		pdf.released.countDown();
		Host.idleUntil(() -> gif.isFinishing());
		assertEquals("application/pdf", shadowOf(Host.app()).getNextStartedActivity().getType());
	}

	@Test
	public void adBannerShowsOnPagesWithAnAdvertisment() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		WidgetHTML banner = (WidgetHTML) main.findViewById(R.id.adWidget);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The banner loads the ad page by URL rather than as data, and it is hidden on the second
		// tab.
		assertEquals(base() + "pages/ad.html", shadowOf(banner).getLastLoadedUrl());
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
