/*
 * Checks the news widgets reached from the second icon: the native RSS list and the HTML list,
 * articles opened from them, and the video player. Both lists merge their sources into m_RSSItems,
 * whose rows are reduced by rows() to "#date" headers and article titles so order and grouping can
 * be compared as one string. The HTML list sends its items to its page as javascript: URLs, which
 * DeviceWebView records and calls() filters by prefix, and answers page callbacks through its
 * JSInterface. Articles open in an HTML5 widget whose navigation bar shows "n av total", and the
 * context button switches between the article and its linked page.
 */
package com.caltevan.mediaguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserRSSData;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

import se.lindab.taksystem2.R;

/** Issue 6: news lists (RSS and RSSHTML widgets), articles and the video player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class NewsListTest {

	/**
	 * Header rows give "#" plus their title and article rows their data title, each followed by
	 * ';'.
	 */
	static String rows(List<WidgetRSSItemHolder> items) {
		StringBuilder rows = new StringBuilder();
		for (WidgetRSSItemHolder item : items)
			rows.append(item.type == WidgetRSSItemHolder.ItemType.Header ? "#" + item.sTitle : item.mData.sTitle).append(";");
		return rows.toString();
	}

	static WidgetRSS feed(ActivityMediaGuru main) {
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		WidgetRSS feed = (WidgetRSS) main.actWidget.oView;
		// Waits for 6 articles; header rows are not counted, so the list holds 8 rows with its two
		// date headers.
		Host.idleUntil(() -> feed.m_RSSItems.getArticleCount() == 6);
		return feed;
	}

	/** A tap on a row of the native list. */
	static void tapRow(WidgetRSS feed, int position) {
		ListView list = feed.m_RSSList;
		// Builds the row view through the adapter and sends only an ACTION_UP touch at (5, 5),
		// which is how a row tap is taken.
		View row = list.getAdapter().getView(position, null, list);
		shadowOf(row).getOnTouchListener().onTouch(row, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void nativeListReadsEverySourceNewestFirstWithDateRows() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		WidgetRSS feed = feed(main);
		// All sources are merged newest first, with a date header row before each day's articles.
		assertEquals("#2026-12-14;Evening news;Home team wins the derby;Harbour opens for winter;New bridge planned;"
				+ "#2026-12-13;Concert in the park;Harbour in winter light;", rows(feed.m_RSSItems.items));

		WidgetRSSItemHolder harbour = feed.m_RSSItems.items.get(3);
		assertEquals("http://" + Host.server().host() + "/html/BrandApp/img/thumb.png", harbour.m_ImageURL);
		// Building row 3 makes its holder render title and summary into its own WebView.
		feed.m_RSSList.getAdapter().getView(3, null, feed.m_RSSList);
		String row = shadowOf((WebView) harbour.mView).getLastLoadDataWithBaseURL().data;
		assertTrue(row, row.contains("<h1>Harbour opens for winter</h1>"));
		assertTrue(row.contains("The harbour opens its winter market."));
		// The thumbnail loads in the background and must replace the shared default image.
		Host.idleUntil(() -> harbour.m_ArticleImage != null && harbour.m_ArticleImage != WidgetRSSItemHolder.m_DefaultArticleImage);

		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to one other than UTC while parsing and restored at once, so the
		// asserted instants show the explicit Z and +0000 offsets decide the time.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		SaxParserRSSData atom = new SaxParserRSSData(), rss = new SaxParserRSSData();
		atom.setDateString("2026-12-14T11:00:00Z");
		rss.setDateString("Mon, 14 Dec 2026 09:30:00 +0000");
		TimeZone.setDefault(zone);
		assertEquals(Instant.parse("2026-12-14T11:00:00Z").toEpochMilli(), atom.m_calendar.getTimeInMillis());
		assertEquals(Instant.parse("2026-12-14T09:30:00Z").toEpochMilli(), rss.m_calendar.getTimeInMillis());
	}

	@Test
	public void emptyListSaysThereAreNoArticlesAndReloadDownloadsAgain() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		SaxParserConfigData.Page.Widget conf = main.conf.findWidgetByUrl("npr://news/feed");
		// Keeps only the source whose feed does not exist on the server.
		conf.sources.removeIf(source -> !source.contentURL.endsWith("missing.rss"));
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		WidgetRSS feed = (WidgetRSS) main.actWidget.oView;
		Host.idleUntil(() -> feed.m_RSSList.getEmptyView() instanceof TextView);
		assertEquals("Inga artiklar just nu", ((TextView) feed.m_RSSList.getEmptyView()).getText().toString());

		// Points the source at a feed that exists; the context button then empties the list and
		// downloads again, bringing 4 articles.
		conf.sources.getFirst().contentURL = conf.sources.getFirst().contentURL.replace("missing.rss", "news.rss");
		main.findViewById(R.id.buttonContext).performClick();
		assertEquals(0, feed.m_RSSItems.getCount());
		Host.idleUntil(() -> feed.m_RSSItems.getArticleCount() == 4);
	}

	/** The article shown, after checking that the navigation bar shows with this title. */
	static String article(ActivityMediaGuru main, String title) {
		assertEquals(View.VISIBLE, main.findViewById(R.id.navigationLayout).getVisibility());
		assertEquals(title, ((TextView) main.findViewById(R.id.textNavigation)).getText().toString());
		return shadowOf(Host.web(main)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void articlesOpenWithAContextToggleAndVideosPlay() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		WidgetRSS feed = feed(main);

		tapRow(feed, 3);
		// Row 3 follows the header at row 0 and two articles, so it opens article 3 of 6 in an
		// HTML5 widget with the icon bar hidden.
		assertEquals("HTML5", main.actWidget.type);
		assertEquals(View.GONE, main.findViewById(R.id.iconLayout).getVisibility());
		assertTrue(article(main, "3 av 6").contains("<H1>Harbour opens for winter</H1>"));
		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertTrue(article(main, "4 av 6").contains("<H1>New bridge planned</H1>"));
		main.findViewById(R.id.buttonNavigationBack).performClick();
		assertTrue(article(main, "3 av 6").contains("<H1>Harbour opens for winter</H1>"));
		WebView article = Host.web(main);
		View context = main.findViewById(R.id.buttonContext);
		assertTrue(context.isShown());
		// The first click loads the article's linked page and the second shows the article text
		// again.
		context.performClick();
		assertEquals("http://" + Host.server().host() + "/html/BrandApp/pages/about.html?a=1", shadowOf(article).getLastLoadedUrl());
		context.performClick();
		assertTrue(shadowOf(article).getLastLoadDataWithBaseURL().data.contains("winter market on Saturday"));
		// A third click leaves the linked view on before moving on, so the next article loads with
		// its own link, ?a=2, as base URL.
		context.performClick();
		main.findViewById(R.id.buttonNavigationForward).performClick();
		WebView next = Host.web(main);
		Host.idleUntil(() -> shadowOf(next).getLastLoadDataWithBaseURL() != null);
		article(main, "4 av 6");
		assertEquals("http://" + Host.server().host() + "/html/BrandApp/pages/about.html?a=2", shadowOf(next).getLastLoadDataWithBaseURL().baseUrl);

		main.onBackPressed();
		shadowOf(Host.app()).clearNextStartedActivities();
		// Row 1 is the first article, a video item, which starts ActivityVideo with the media URL.
		tapRow(feed, 1);
		ActivityVideo video = Host.follow(ActivityVideo.class);
		assertEquals("http://" + Host.server().host() + "/html/BrandApp/media/evening.mp4", video.getIntent().getStringExtra("URL"));
	}

	@Test
	public void videoPlayerStartsWhenPreparedAndReturnsWhenDone() throws Exception {
		Host.device(true);
		Intent intent = new Intent(Host.app(), ActivityVideo.class).putExtra("URL", "http://example.test/clip.mp4");
		ActivityVideo video = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
		WidgetVideo view = (WidgetVideo) video.findViewById(R.id.videoView);
		ShadowVideoView player = shadowOf(view);
		assertEquals("http://example.test/clip.mp4", player.getVideoURIString());
		// The prepared callback hides the splash and loading text and starts playback; completion
		// finishes the activity with RESULT_OK.
		player.getOnPreparedListener().onPrepared(null);
		Host.idleUntil(() -> video.findViewById(R.id.videoSplash).getVisibility() == View.GONE);
		assertEquals(View.GONE, video.findViewById(R.id.textVideoLoading).getVisibility());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
	}

	/** The headlines list after its page has finished loading and its sources are in. */
	static WidgetRSSHTML headlines(ActivityMediaGuru main, int items) {
		((RadioGroup) main.findViewById(R.id.iconGroup)).getChildAt(1).performClick();
		// The headlines widget is one step forward from the native feed and loads its page from an
		// asset.
		main.findViewById(R.id.buttonNavigationForward).performClick();
		WidgetRSSHTML list = (WidgetRSSHTML) main.actWidget.oView;
		WebView web = list.getRefreshableView();
		assertEquals("file:///android_asset/RSS_Base.html", shadowOf(web).getLastLoadedUrl());
		// The items are only sent once the page reports it has finished loading, so the test fires
		// that callback by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/RSS_Base.html");
		// Waits for the expected article count and a single AddAdvert call.
		Host.idleUntil(() -> list.m_RSSItems.getArticleCount() == items && calls(web, "javascript:AddAdvert").size() == 1);
		return list;
	}

	static List<String> calls(WebView web, String prefix) {
		List<String> calls = new ArrayList<String>();
		for (String url : new ArrayList<String>(((DeviceWebView) Shadow.extract(web)).loaded))
			if (url.startsWith(prefix))
				calls.add(url);
		return calls;
	}

	@Test
	public void htmlListHandsTheItemsAndTheAdvertToItsPage() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		WidgetRSSHTML list = headlines(main, 10);
		WebView web = list.getRefreshableView();
		// Ten articles here, including a title that appears twice and dated groups down to the
		// undated links at the end.
		assertEquals("#2026-12-14;Home team wins the derby;Harbour opens for winter;Harbour opens for winter;New bridge planned;#2026-12-13;"
				+ "Concert in the park;#2026-12-12;Old library closes;#2026-12-11;Read the guide;See the details;"
				+ "Your favourites;All the news;", rows(list.m_RSSItems.items));
		List<String> added = calls(web, "javascript:AddItem(");
		// The first call adds an item with index -1 and 'normal' style before the first header is
		// added at index 0.
		assertTrue(added.get(0).startsWith("javascript:AddItem(-1, {\"type\":\"Article\""));
		assertTrue(added.get(0).endsWith(", 'normal')"));
		assertTrue(added.get(0).contains("\"title\":\"Harbour opens for winter\""));
		assertTrue(added.get(1).startsWith("javascript:AddItem(0, {\"type\":\"Header\",\"title\":\"2026-12-14\""));
		assertTrue(calls(web, "javascript:SetCellHeight(80)").size() > 0);
		String advert = calls(web, "javascript:AddAdvert(").get(0);
		assertTrue(advert, advert.contains("onSubmit=\\\"return parent.formSubmitHandler(this);\\\""));
		assertTrue(advert.contains("\"height\":75"));
		String action = HtmlWidgetTest.base() + "pages/detail.html";
		// The action URL sits inside JSON, where every '/' is escaped as "\/".
		assertTrue(advert.contains("action=\\\"" + action.replace("/", "\\/") + "\\\""));

		WidgetRSSHTML.JSInterface page = (WidgetRSSHTML.JSInterface) shadowOf(web).getJavascriptInterface("JSInterface");
		// Submitting the advert form through the page opens its action with the field as a query,
		// encoding '@' as %40.
		page.SetDestination(action, new String[] { "email" }, new String[] { "anna@demo.example" });
		Host.idleUntil(() -> main.actWidget.name.equals("detail"));
		assertEquals(action + "?email=anna%40demo.example", main.actWidget.sources.getFirst().contentURL);
		assertTrue(Host.page(main, "Subscribed").contains("Subscribed: anna@demo.example</p>"));
	}

	@Test
	public void htmlListOrdersByDisplayOrderAndHeaders() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		SaxParserConfigData.Page.Widget conf = main.conf.findWidgetByUrl("npr://news/headlines");
		// Dropping the last source leaves 6 articles for each ordering below.
		conf.sources.removeLast();
		// reverse puts the oldest day first, while titles within one day stay newest first.
		conf.displayOrder = "reverse";
		assertEquals("#2026-12-12;Old library closes;#2026-12-13;Concert in the park;#2026-12-14;New bridge planned;"
				+ "Harbour opens for winter;Harbour opens for winter;Home team wins the derby;", rows(headlines(main, 6).m_RSSItems.items));

		main = Host.start("demo", "1234");
		conf = main.conf.findWidgetByUrl("npr://news/headlines");
		conf.sources.removeLast();
		// alphabetical sorts by title and drops the date headers; headers=false keeps date order
		// without headers.
		conf.displayOrder = "alphabetical";
		assertEquals("Concert in the park;Harbour opens for winter;Harbour opens for winter;Home team wins the derby;New bridge planned;Old library closes;",
				rows(headlines(main, 6).m_RSSItems.items));

		main = Host.start("demo", "1234");
		conf = main.conf.findWidgetByUrl("npr://news/headlines");
		conf.sources.removeLast();
		conf.headers = false;
		assertEquals("Home team wins the derby;Harbour opens for winter;Harbour opens for winter;New bridge planned;Concert in the park;"
				+ "Old library closes;",
				rows(headlines(main, 6).m_RSSItems.items));
	}

	@Test
	public void htmlListItemsOpenArticlesPdfsAndLinks() throws Exception {
		Host.device(true);
		ActivityMediaGuru main = Host.start("demo", "1234");
		WidgetRSSHTML list = headlines(main, 10);
		WebView web = list.getRefreshableView();
		WidgetRSSHTML.JSInterface page = (WidgetRSSHTML.JSInterface) shadowOf(web).getJavascriptInterface("JSInterface");

		// Item ids start at 1, so id 1 opens article 1 of 10.
		page.ItemClicked("1");
		Host.idleUntil(() -> main.actWidget.type.equals("HTML5"));
		assertTrue(article(main, "1 av 10").contains("<H1>Home team wins the derby</H1>"));
		main.findViewById(R.id.buttonNavigationForward).performClick();
		assertTrue(article(main, "2 av 10").contains("<H1>Harbour opens for winter</H1>"));
		main.findViewById(R.id.buttonNavigationBack).performClick();
		assertTrue(article(main, "1 av 10").contains("<H1>Home team wins the derby</H1>"));
		assertTrue(main.findViewById(R.id.buttonContext).isShown());
		main.findViewById(R.id.buttonContext).performClick();
		assertEquals("http://" + Host.server().host() + "/html/BrandApp/pages/about.html?s=1", shadowOf(Host.web(main)).getLastLoadedUrl());
		main.findViewById(R.id.buttonContext).performClick();
		assertTrue(shadowOf(Host.web(main)).getLastLoadDataWithBaseURL().data.contains("<H1>Home team wins the derby</H1>"));
		main.onBackPressed();

		// Ids 11 to 13 are links that open the detail, favorites and feed widgets; each is popped
		// again before the next.
		page.ItemClicked("11");
		Host.idleUntil(() -> main.actWidget.name.equals("detail"));
		main.onBackPressed();
		page.ItemClicked("12");
		Host.idleUntil(() -> main.actWidget.name.equals("favorites"));
		main.onBackPressed();
		page.ItemClicked("13");
		Host.idleUntil(() -> main.actWidget.name.equals("feed"));
		main.onBackPressed();

		shadowOf(Host.app()).clearNextStartedActivities();
		// Id 10 is a PDF: it is saved under pdf/guide.pdf and opened with an application/pdf
		// intent.
		page.ItemClicked("10");
		Host.idleUntil(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
		assertEquals("application/pdf", shadowOf(Host.app()).getNextStartedActivity().getType());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "pdf/guide.pdf").length() > 0);

		int reloads = shadowOf(web).getReloadInvocations();
		// Each pull to refresh reloads the page once and empties the items before they are fetched
		// again.
		Host.pull(list);
		assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
		assertEquals(0, list.m_RSSItems.getCount());
		Host.pull(list);
		assertEquals(reloads + 2, shadowOf(web).getReloadInvocations());
	}
}
