/*
 * Robolectric tests drive the login screen and the main activity through the Host helpers,
 * switching the device between online and offline. They check the configuration URL built at
 * login, the files installed and cached at first start, offline fallbacks, how cached and remote
 * configurations are chosen, localized and zipped configurations, and tab, navigation, contact and
 * context button behaviour. They also cover the back key and burn mode. Each test sets the device
 * state first, and the helpers cached, tabs and pressBack are shared across tests.
 */
package com.caltevan.mediaguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.WidgetStackMode;
import com.caltevan.mediaguru.SAX.SaxParserConfigData.Page.Widget.WidgetTransition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.lindab.taksystem2.R;

/** Issues 2 and 3: start-up, configuration, language, splash and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Points at the configuration copy the app keeps in the MediaGuru folder on external storage.
	 */
	static File cached(String name) {
		return new File(Environment.getExternalStorageDirectory() + "/MediaGuru/" + name);
	}

	/**
	 * Each label is followed by ";", so a group of five tabs gives "Start;News;Media;More;Links;"
	 * and an empty group gives "".
	 */
	static String tabs(ActivityMediaGuru main) {
		RadioGroup group = (RadioGroup) main.findViewById(R.id.iconGroup);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++)
			labels.append(((ShadedRadioButton) group.getChildAt(i)).m_Data.displayName).append(";");
		return labels.toString();
	}

	@Test
	public void startsFromTheLoginScreenToTheFirstPage() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		assertEquals("Start;News;Media;More;Links;", tabs(main));
		assertEquals("home", main.actWidget.name);
		assertEquals("Home", ((TextView) main.findViewById(R.id.textNavigation)).getText().toString());
		WidgetHTML4 home = (WidgetHTML4) main.actWidget.oView;
		// The welcome text is only present once the asynchronous page load has been recorded.
		Host.idleUntil(() -> shadowOf(home.getWebView()).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(home.getWebView()).getLastLoadDataWithBaseURL().data.contains("Welcome to Demo Media"));
	}

	/**
	 * Per these expectations, the user name prefixes the file name and the password fills the id
	 * and app digits: 1234 gives id12app34, while 123 gives id00app00. An empty host falls back to
	 * the default host.
	 */
	@Test
	public void loginBuildsTheConfigurationUrlAndKeepsTheFields() throws Exception {
		Host.device(true);
		Host.login("demo", "1234", "cms.example:8080");
		ApplicationMediaGuru app = (ApplicationMediaGuru) Host.app();
		assertEquals("http://cms.example:8080/html/BrandApp/TestFlight/demo_id12app34.xml", app.xmlUrlPath);
		assertEquals(ActivityMediaGuru.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A fresh login screen is expected to show the values from the previous login.
		ActivityTestFlight again = Robolectric.buildActivity(ActivityTestFlight.class).setup().get();
		assertEquals("demo", ((EditText) again.findViewById(R.id.Username)).getText().toString());
		assertEquals("1234", ((EditText) again.findViewById(R.id.Password)).getText().toString());
		assertEquals("cms.example:8080", ((EditText) again.findViewById(R.id.Hostname)).getText().toString());

		Host.login("demo", "123", "");
		assertEquals("http://media.example/html/BrandApp/TestFlight/demo_id00app00.xml", app.xmlUrlPath);
		Host.login("", "", "");
		assertEquals("http://media.example/html/BrandApp/TestFlight/id00app00.xml", app.xmlUrlPath);
		// With every field empty, the URL equals the ConfigXmlpath resource.
		assertEquals(app.getString(R.string.ConfigXmlpath), app.xmlUrlPath);
	}

	@Test
	public void offlineLoginShowsOnlyTheConnectionAlert() throws Exception {
		Host.device(false);
		ActivityTestFlight login = Robolectric.buildActivity(ActivityTestFlight.class).setup().get();
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Internet Connection Error", alert.getTitle().toString());
		// Offline, the alert is shown and the layout holding the Login button is never inflated,
		// so the lookup returns null.
		assertNull(login.findViewById(R.id.Login));
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void firstStartInstallsSplashIconsAndLanguage() throws Exception {
		Host.device(true);
		Host.login("demo", "1234", Host.server().host());
		ActivityMediaGuru main = Host.follow(ActivityMediaGuru.class);
		// The installation dialog is shown while the first start downloads; it has to be closed
		// once a widget becomes active.
		ProgressDialog installing = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Installation..", shadowOf(installing).getMessage().toString());
		Host.idleUntil(() -> main.activeWidget != null);
		assertFalse(installing.isShowing());

		for (String name : new String[] { "splash.png", "start.png", "news.png", "progress.gif", "languageXML.xml" })
			assertTrue(name, main.getFileStreamPath(name).isFile());
		assertTrue(cached("demo_id12app34.xml").isFile());
		ApplicationMediaGuru app = (ApplicationMediaGuru) Host.app();
		assertEquals("Inga artiklar just nu", app.Translate("There-are-no-articles"));
		// A key with no translation comes back unchanged.
		assertEquals("No-such-key", app.Translate("No-such-key"));
	}

	@Test
	public void offlineStartUsesTheCachedCopyAndSavedLanguage() throws Exception {
		Host.device(true);
		// The online start populates the cache; finishing it leaves the files behind for the
		// offline start that follows.
		Host.start("demo", "1234").finish();
		Host.device(false);
		ActivityMediaGuru main = Robolectric.buildActivity(ActivityMediaGuru.class).setup().get();
		assertTrue(ShadowToast.showedToast("No internet connection!"));
		// The splash holds its image inside the view with id 777; a width of 320 shows the cached
		// splash was used.
		ImageView splash = (ImageView) ((ViewGroup) main.m_SplashScreen.findViewById(777)).getChildAt(0);
		assertEquals(320, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
		// No installation dialog is expected offline, because nothing is downloaded.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.idleUntil(() -> main.activeWidget != null);
		assertEquals("Start;News;Media;More;Links;", tabs(main));
		ApplicationMediaGuru app = (ApplicationMediaGuru) Host.app();
		assertTrue(app.LoadLanguage());
		assertEquals("Laddar", app.Translate("Loading"));
	}

	@Test
	public void offlineWithoutCachedCopyWaitsBehindTheSplashUntilDismissed() throws Exception {
		Host.device(false);
		((ApplicationMediaGuru) Host.app()).setXmlFileName("http://media.example/html/BrandApp/TestFlight/id00app00.xml");
		ActivityMediaGuru main = Robolectric.buildActivity(ActivityMediaGuru.class).setup().get();
		// The view with id 888 appears in the splash when no configuration can be loaded; the app
		// then stays without a widget until the splash is dismissed, and dismissing it finishes
		// the activity.
		Host.idleUntil(() -> main.m_SplashScreen.findViewById(888) != null);
		assertNull(main.activeWidget);
		main.m_SplashScreen.dismiss();
		Host.idleUntil(() -> main.isFinishing());
	}

	@Test
	public void newerRemoteConfigurationReplacesTheCachedCopy() throws Exception {
		Host.device(true);
		Host.start("demo", "1234").finish();
		File copy = cached("demo_id12app34.xml");
		String served = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
		// The cached copy gets an earlier timestamp and a changed name, so reloading should take
		// the served version and read "Start" again.
		Files.write(copy.toPath(), served.replace("2026-12-01 10:00:00", "2026-11-01 10:00:00")
				.replace("<displayName>Start</displayName>", "<displayName>Old</displayName>").getBytes(StandardCharsets.UTF_8));
		ApplicationMediaGuru app = (ApplicationMediaGuru) Host.app();
		assertTrue(app.LoadConf());
		assertEquals("Start", app.GetConf().pages.getFirst().displayName);

		// With a later timestamp, the cached copy wins and its changed name is kept.
		Files.write(copy.toPath(), served.replace("2026-12-01 10:00:00", "2026-12-24 10:00:00")
				.replace("<displayName>Start</displayName>", "<displayName>Newer</displayName>").getBytes(StandardCharsets.UTF_8));
		assertTrue(app.LoadConf());
		assertEquals("Newer", app.GetConf().pages.getFirst().displayName);

		// An unparseable timestamp makes the served version win again.
		Files.write(copy.toPath(), served.replace("2026-12-01 10:00:00", "soon")
				.replace("<displayName>Start</displayName>", "<displayName>Unknown</displayName>").getBytes(StandardCharsets.UTF_8));
		assertTrue(app.LoadConf());
		assertEquals("Start", app.GetConf().pages.getFirst().displayName);
	}

	@Test
	public void localizedAndZippedConfigurations() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("intl", "5678");
		assertEquals("English;", tabs(main));
		// A localized configuration is cached under a name ending in the language code.
		assertTrue(cached("intl_id56app78_en.xml").isFile());

		ApplicationMediaGuru app = (ApplicationMediaGuru) Host.app();
		// A zip URL is expected to be unpacked, with its XML cached under the archive's base name.
		app.setXmlFileName("http://" + Host.server().host() + "/html/BrandApp/TestFlight/packed.zip");
		assertTrue(app.LoadConf());
		assertEquals("Packed", app.GetConf().pages.getFirst().displayName);
		assertTrue(cached("packed.xml").isFile());
	}

	@Test
	public void tabsShowTheirPagesAndFollowTheWidgetSettings() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		RadioGroup group = (RadioGroup) main.findViewById(R.id.iconGroup);
		assertTrue(((RadioButton) group.getChildAt(0)).isChecked());

		group.getChildAt(1).performClick();
		assertEquals("feed", main.actWidget.name);
		assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iconLayout).getVisibility());

		group.getChildAt(4).performClick();
		assertEquals("detail", main.actWidget.name);
		assertTrue(main.actWidget.sources.getFirst().contentURL.endsWith("/pages/about.html"));

		group.getChildAt(2).performClick();
		assertEquals("slides", main.actWidget.name);
		// While the slides page is shown, the tab at index 3 cannot be clicked, while the others
		// still can.
		assertFalse(group.getChildAt(3).isClickable());
		assertTrue(group.getChildAt(1).isClickable());

		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertEquals("camera", main.actWidget.name);
		// The camera widget hides both the tab bar and the navigation bar.
		assertEquals(View.GONE, main.findViewById(R.id.iconLayout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.navigationLayout).getVisibility());

		SaxParserConfigData.Page.Widget clip = main.conf.findWidgetByUrl("npr://start/detail");
		clip.type = "Video";
		// Clearing the view makes SetupWidget build a new one for the new type instead of reusing
		// the HTML view.
		clip.oView = null;
		main.SetupWidget(clip, WidgetStackMode.Push, WidgetTransition.SwipeLeft);
		assertEquals(clip.sources.getFirst().contentURL, shadowOf((WidgetVideo) main.actWidget.oView).getVideoURIString());
	}

	@Test
	public void navigationBarStepsThroughThePageWidgets() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		View back = main.findViewById(R.id.buttonNavigationBack);
		View forward = main.findViewById(R.id.buttonNavigationForward);
		assertEquals(View.VISIBLE, main.findViewById(R.id.navigationLayout).getVisibility());
		// The title text is expected to be white.
		assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.textNavigation)).getCurrentTextColor());
		assertFalse(back.isEnabled());
		assertTrue(forward.isEnabled());

		// Clearing the colours checks that the title stays white when a widget sets none.
		main.conf.findWidgetByUrl("npr://start/detail").frameColor = null;
		main.conf.findWidgetByUrl("npr://start/detail").displayColor = null;
		forward.performClick();
		assertEquals("detail", main.actWidget.name);
		assertEquals("Detail", ((TextView) main.findViewById(R.id.textNavigation)).getText().toString());
		assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.textNavigation)).getCurrentTextColor());
		forward.performClick();
		assertEquals("favorites", main.actWidget.name);
		// Forward is disabled once the last widget of the page is shown.
		assertFalse(forward.isEnabled());

		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		forward.performClick();
		// The contact button is hidden on the feed tab's second widget.
		assertEquals(View.GONE, main.findViewById(R.id.buttonContact).getVisibility());
		Host.touch(main, back);
		assertEquals("feed", main.actWidget.name);

		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(3).performClick();
		// The tab at index 3 hides the navigation bar entirely.
		assertEquals(View.GONE, main.findViewById(R.id.navigationLayout).getVisibility());
	}

	@Test
	public void contactButtonOpensAndClosesTheContactView() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		Button contact = (Button) main.findViewById(R.id.buttonContact);
		assertEquals(View.VISIBLE, contact.getVisibility());
		contact.performClick();
		assertEquals("Contact", main.actWidget.type);
		// While contact is open, the button turns into a back button, and a second press returns
		// to the home widget.
		assertEquals("< Back", contact.getText().toString());
		View view = main.actWidget.oView;
		assertEquals("Demo Media AB", ((TextView) view.findViewById(R.id.textContactHeader)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.textContactEmail)).getText().toString().contains("info@demo.example"));
		assertTrue(((TextView) view.findViewById(R.id.textContactTel)).getText().toString().contains("+46812345678"));
		assertTrue(((TextView) view.findViewById(R.id.textContactWeb)).getText().toString().contains("http://www.demo.example"));

		contact.performClick();
		assertEquals("home", main.actWidget.name);
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		assertEquals(View.GONE, contact.getVisibility());
	}

	@Test
	public void contextButtonFollowsTheCurrentWidget() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		View context = main.findViewById(R.id.buttonContext);
		assertEquals(View.VISIBLE, context.getVisibility());
		// On the home page the context button is shown but disabled; on slides it is invisible.
		assertFalse(context.isEnabled());

		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(2).performClick();
		assertEquals(View.INVISIBLE, context.getVisibility());

		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		assertTrue(context.isEnabled());
		WidgetRSS feed = (WidgetRSS) main.actWidget.oView;
		Host.idleUntil(() -> feed.m_RSSItems.getArticleCount() > 0);
		// Pressing the context button on the feed clears the list at once, and the articles load
		// again afterwards.
		context.performClick();
		assertEquals(0, feed.m_RSSItems.getCount());
		Host.idleUntil(() -> feed.m_RSSItems.getArticleCount() > 0);
	}

	/**
	 * Sends a full press, down and then up, so a handler on either event sees it.
	 */
	static void pressBack(ActivityMediaGuru main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyGoesBackInThePageThenTheStackThenLeaves() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertEquals(2, main.activeWidget.size());
		WidgetHTML4 detail = (WidgetHTML4) main.actWidget.oView;
		shadowOf(detail.getWebView()).pushEntryToHistory("http://" + Host.server().host() + "/html/BrandApp/pages/about.html");
		shadowOf(detail.getWebView()).pushEntryToHistory("http://" + Host.server().host() + "/html/BrandApp/pages/detail.html");
		// While the web view has history, back steps within the page and the widget stays on
		// detail; only after the history is cleared does back pop the stack.
		pressBack(main);
		assertEquals("detail", main.actWidget.name);
		assertEquals(1, shadowOf(detail.getWebView()).getGoBackInvocations());

		detail.getWebView().clearHistory();
		pressBack(main);
		assertEquals("home", main.actWidget.name);
		assertFalse(main.isFinishing());
		pressBack(main);
		// With one widget left on the stack, back finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void burnModeGoesStraightToTheAppAndSendsEveryKeyToTheBack() throws Exception {
		Host.device(true);
		Host.start("kiosk", "9999").finish();
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app());
		// The first start of this brand leaves appmode unset, and the second stores "burn".
		assertNull(prefs.getString("appmode", null));
		Host.start("kiosk", "9999").finish();
		assertEquals("burn", prefs.getString("appmode", null));

		// In burn mode the login screen starts the main activity straight away.
		Robolectric.buildActivity(ActivityTestFlight.class).setup();
		ActivityMediaGuru main = Host.follow(ActivityMediaGuru.class);
		Host.idleUntil(() -> main.activeWidget != null);
		assertEquals("Kiosk;", tabs(main));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Any key, here volume up, sends the task to the back.
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}
}
