package com.caltevan.mediaguru;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for HTTP download and caching files in app-private storage.
 */
public class NetworkUtil {

	public static final int IO_BUFFER_SIZE = 4096;
	public static String username = "";
	public static String password = "";

	/**
	 * <p>
	 * Opens a InputStream from URI
	 * </p>
	 * 
	 * @param urlString
	 * @return InputStream
	 * @throws IOException
	 */
	public static InputStream OpenHttpConnection(final String urlString)
			throws IOException {
		// Returns null instead of throwing when the status is not 200; callers must check for
		// null.
		InputStream in = null;

		// This is a process-wide system property, so keep-alive is off for every later
		// URLConnection in the app.
		System.setProperty("http.keepAlive", "false");
		final URL url = new URL(urlString);
		final URLConnection conn = url.openConnection();

		// Schemes other than http and https are rejected, since HttpsURLConnection is a subclass
		// of HttpURLConnection.
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			int response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			} else {
				Log.d("NetworkUtil", "Response = " + response);
			}

			return in;

		} catch (final Exception ex) {
			Log.d("NetworkUtil", "Failed to download URL " + urlString
					+ "\nError: " + ex.toString());
			throw new IOException("Error connecting");
		}
	}

	public static String fileNameFromUrl(String sURL) {

		return sURL.substring(sURL.lastIndexOf('/') + 1, sURL.length());
	}

	/**
	 * 
	 * @param context
	 *            :
	 * @param sURL
	 *            :
	 * @param sFileOverride
	 *            : specify a different filename to store the file under.
	 * @param bOverwriteExisting
	 *            : Always update file after download, regardless of if there
	 *            already is a file.
	 * 
	 * @param isSplashImage: Special case for updating the splash image
	 * 			
	 * 
	 * @return InputStream or null, either from the file or from connection
	 */
	public static InputStream SaveToFile(Context context, String sURL,
			String sFileOverride, Boolean bOverwriteExisting, boolean isSplashImage) {
		InputStream returnStream = null;

		if (sURL != null && !sURL.equalsIgnoreCase("")) {
			try {

				URL dataURL = new URL(sURL);

				String sFile = fileNameFromUrl(sURL);


				//For the splash image, check whether the remote file size has changed
				if (isSplashImage) {
					File file = new File (context.getFilesDir() + "/splash.png");
					long oldFileSize = 0;
					if (file.isFile()) {

						oldFileSize = file.length();
					}
					URL url = new URL(sURL);
					URLConnection urlConnection = url.openConnection();
					urlConnection.connect();
					int newFileSize = urlConnection.getContentLength();
					if (newFileSize != oldFileSize) {
						bOverwriteExisting = true;
					}
				}

				// When overwriting, the cache check is skipped and the file is downloaded.
				if (bOverwriteExisting)
					;// do nothing
				else if (context
						.getFileStreamPath(
								sFileOverride.equals("") ? sFile : sFileOverride)
								.exists()) {

					// Get local file if we dont overwrite and file exists

					if (!bOverwriteExisting && isSplashImage) {


						// The splash image is always read from "splash.png", whatever name was
						// checked for existence above.
						returnStream = context.openFileInput("splash.png");
					}else {

						returnStream = context.openFileInput(sFileOverride.equals("") ? sFile : sFileOverride);
					}
					return returnStream;
				}

				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

				// Anything that does not start with "http" is opened from the assets under the
				// URL's last path segment. A scheme unknown to URL has already thrown
				// MalformedURLException, so this method returns null.
				if (dataURL.toString().startsWith("http")) {
					returnStream = OpenHttpConnection(dataURL.toString());
				} else {
					AssetManager man = context.getAssets();
					returnStream = man.open(sFile);
				}

				// A non-200 response gives null, and nothing is written.
				if (returnStream == null) {
					returnStream = null;
				} else {

					final BufferedOutputStream out = new BufferedOutputStream(
							dataStream, IO_BUFFER_SIZE);
					// The whole body is buffered in memory before it is written to the file.
					copy(returnStream, out);
					out.flush();

					// Save under the override file name if one is given,
					// otherwise under the file name from the URL

					FileOutputStream iconFile;

					if (!sFileOverride.equals(""))
						sFile = sFileOverride;

					iconFile = context.openFileOutput(sFile, Context.MODE_PRIVATE);

					iconFile.write(dataStream.toByteArray());
					iconFile.close();
					returnStream.close();
					// The caller reads the saved copy; the download stream is used up
					returnStream = new ByteArrayInputStream(dataStream.toByteArray());
				}

			} catch (IOException e1) {
				System.out.println("IOException NetworkUtil.saveToFile!");
				e1.printStackTrace();
				returnStream = null;

			}
		}

		return returnStream;
	}

	/**
	 * Neither stream is closed here; the caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		final byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Returns null on a non-200 response. After an IOException it returns the buffer, which may be
	 * empty or partial.
	 */
	public static ByteArrayOutputStream getByteStream(String sURL) {
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		try {

			InputStream is = OpenHttpConnection(sURL);

			if (is == null) {
				dataStream = null;
			} else {
				Log.d("NetworkUtil", "Available: " + is.available());

				final BufferedOutputStream out = new BufferedOutputStream(
						dataStream, IO_BUFFER_SIZE);
				copy(is, out);
				out.flush();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return dataStream;
	}

	/*
	 * Detect encoding
	 */
	public static String detectEncoding(ByteArrayOutputStream dataStream) {
		String encoding = "UTF-8"; // default

		ByteArrayInputStream bais = new ByteArrayInputStream(
				dataStream.toByteArray());

		String encString = new Scanner(bais).useDelimiter(">").next();
		Pattern p = Pattern.compile("encoding=\"(.*?)\"");
		Matcher m = p.matcher(encString);

		if (m.find()) {
			encoding = m.group(1);
		}
		bais.reset();
		return encoding;
	}

}
