/*
 * Turns a JSON document with a "clips" array into a list of video records, all inside the
 * constructor; getData then returns that list. Parsing stops at the first JSONException, so clips
 * read before a bad one are kept and later ones are dropped.
 */
package com.caltevan.mediaguru.SAX;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserKanal5Play
{
	// ===========================================================
	// Fields
	// ===========================================================
	private LinkedList<SaxParserRSSData> _data;
	
	// ===========================================================
	// Methods
	// ===========================================================
	public JSONParserKanal5Play(ByteArrayOutputStream dataStream)
	{
		_data = new LinkedList<SaxParserRSSData>(); 
		
		JSONObject ja = null;
		try
		{
			// toString() with no argument decodes the bytes with the platform default charset.
			ja = new JSONObject(dataStream.toString());
			
			JSONArray headlines = ja.getJSONArray("clips");
			for (int i = 0; i < headlines.length(); i++) 
			{
				SaxParserRSSData r = new SaxParserRSSData();
				JSONObject x = headlines.getJSONObject(i);

				r.type = SaxParserRSSData.Type.Video;
				r.sTitle = x.getString("title");
				r.sContent = "<img src=\"" + x.getString("imageLq") + "\"/>"; 
				r.sContent += x.getString("description");
				r.setDateString(x.has("realDate") ? x.getString("realDate") : "2011-07-20 15:30");	
				r.sLink = x.getString("url");
				// Index 1 takes the second entry of rtspVideos, so a clip with fewer than two
				// entries throws and ends the loop.
				r.sVideoUrl = x.getJSONArray("rtspVideos").getJSONObject(1).getString("url");
				
				_data.add(r);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if (ja != null)
			Log.d("RSS", ""+ja.length());
	}

	public LinkedList<SaxParserRSSData> getData()
	{
		return _data;
	}
}
