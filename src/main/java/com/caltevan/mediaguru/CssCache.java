package com.caltevan.mediaguru;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class CssCache {

	static final String tag = "CssCache";
	private static Map<String, String> cssCache = null;

	public static String GetDefaultCss() 
	{
		Log.v(tag,"0: getDefaultCss()");
		return "";
	}


	/**
	 * A URL whose CSS is not downloaded yet gives "" and starts a background download; once that
	 * is in, calls return the downloaded text. A failed download stores nothing, so the next call
	 * starts another download.
	 */
	public static String GetCachedCSS(String sURL)
	{
		// An empty URL returns "" without caching or downloading.
		if ("".equals(sURL))
		{
			return "";
		}
		
		String retString = "";
		
		// Does the name of the sURL exists?
		// use sURL as a unique identifier of code/chunks - there should not be
		// two chunks with same url in two different page.
		if (cssCache == null)
			cssCache = Collections.synchronizedMap(new HashMap<String, String>());
		
		if (!cssCache.containsKey(sURL))
		{
			Log.v(tag,"3: CssCache did not contain key(sURL): " + sURL);
			//If not - start the download in the background.
			GetCachedCSSAsyncTask task  = new GetCachedCSSAsyncTask();
			Log.d(tag, "the css url to execute: " + sURL);
			task.execute(sURL);
		}
		
		// Return cssCache object, or "" while it is not downloaded yet
		retString = cssCache.get(sURL);
		return retString == null ? "" : retString;
		
	}
	
	// Downloads the css for a url and stores it in the cache.
	private static class GetCachedCSSAsyncTask extends AsyncTask<String, Void, String>
	{
        @Override
        protected void onPreExecute()
        {
       
        }

        @Override
        protected String doInBackground(String... urls) 
        {
        String sURL = urls[0];
       	try
        {
       		Log.d(tag, "Downloading CSS (sURL): " + sURL);
       		long millis = System.currentTimeMillis();
       		InputStream mInputStream = NetworkUtil.OpenHttpConnection(sURL);
       		// The "\\A" delimiter makes next() return the whole stream as one token.
       		Scanner s = new Scanner(mInputStream).useDelimiter("\\A");
     	    CssCache.cssCache.put(sURL, s.next());
     	    s.close();
     	    millis = System.currentTimeMillis() - millis;
     	    Log.d(tag, "CSS download finished in " + millis +  " ms.");
       	}
       	catch (IOException ioe)
       	{
       		Log.d(tag, "Failed to download CSS: " + sURL);
       		return "";
       	}
       	return CssCache.cssCache.get(sURL);
        }
        
		@Override
		protected void onPostExecute(String result)
		{
           
		}
	}
}
