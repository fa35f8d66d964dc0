/*
 * Starts the app from the login screen in the online test host and logs in to the sample brand,
 * which is served on loopback. It then prints what the first screen holds: the tab labels, the
 * navigation title, the current widget and the page text. Finally it draws the window into
 * target/screen.png, using native graphics mode so that the drawing is real.
 */
package com.caltevan.mediaguru;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.lindab.taksystem2.R;

/**
 * The start command: runs the app in its host from the launcher, logs in to the sample brand
 * served on loopback, and shows what the first screen holds (printed, and as target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.device(true);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The part after the colon in the server's host string becomes the proxy port, so the
		// app's plain HTTP requests reach the loopback server; a host string without a colon would
		// throw ArrayIndexOutOfBoundsException here.
		System.setProperty("http.proxyPort", Host.server().host().split(":")[1]);
		ActivityMediaGuru main = Host.start("demo", "1234");
		WidgetHTML4 page = (WidgetHTML4) main.actWidget.oView;
		// The page is loaded into the web view asynchronously, so the loop idles until a load has
		// been recorded; reading it earlier would give null.
		Host.idleUntil(() -> shadowOf(page.getWebView()).getLastLoadDataWithBaseURL() != null);

		StringBuilder tabs = new StringBuilder();
		RadioGroup group = (RadioGroup) main.findViewById(R.id.iconGroup);
		for (int i = 0; i < group.getChildCount(); i++)
			tabs.append(i == 0 ? "" : " | ").append(((ShadedRadioButton) group.getChildAt(i)).m_Data.displayName);
		System.out.println("Tabs:       " + tabs);
		System.out.println("Navigation: " + ((TextView) main.findViewById(R.id.textNavigation)).getText());
		System.out.println("Widget:     " + main.actWidget.type + " " + main.actWidget.name + " <- "
				+ main.actWidget.sources.getFirst().contentURL);
		// Tags are replaced by spaces and whitespace runs are collapsed, which turns the loaded
		// HTML into one readable line.
		System.out.println("Page:       " + shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data
				.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The relative path needs a target directory in the working directory, otherwise the
		// stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
