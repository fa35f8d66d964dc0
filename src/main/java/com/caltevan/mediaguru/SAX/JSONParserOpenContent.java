/*
 * Reads a search-result JSON document and turns each hit's list of named fields into a record. For
 * hits whose contenttype is Article, it also downloads the object XML and SAX-parses it with the
 * same record in hand. The constructor does all the work, with iSkip and iTake paging through the
 * hits, and getData returns the list it built. A JSONException ends the whole loop but keeps
 * records already added. Failures while fetching or parsing one article are caught per hit, so
 * that record is still added.
 */
package com.caltevan.mediaguru.SAX;

import android.util.Log;

import com.caltevan.mediaguru.NetworkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class JSONParserOpenContent
{
	// ===========================================================
	// Fields
	// ===========================================================
	private LinkedList<SaxParserRSSData> _data;
		
	// ===========================================================
	// Methods
	// ===========================================================
	public JSONParserOpenContent(ByteArrayOutputStream dataStream, String sBaseURL, int iSkip, int iTake)
	{
		_data = new LinkedList<SaxParserRSSData>(); 
		
		JSONObject ja = null;
		try
		{
			ja = new JSONObject(dataStream.toString("UTF-8"));
			
			JSONObject hits = ja.getJSONObject("hits");
			
			Log.d("RSS", "Total Hits: " + hits.getInt("totalHits"));
			Log.d("RSS", "Included Hits: " + hits.getInt("totalHits"));
			
			JSONArray hitList = hits.getJSONArray("hits");
			for (int i = 0; i < hitList.length(); i++) 
			{
				// Skipped hits are counted down before they are read at all, so a malformed hit
				// among the first iSkip never raises.
				if(iSkip > 0)
				{
					iSkip--;
					continue;
				}

				SaxParserRSSData r = new SaxParserRSSData();
				JSONObject currentHit = hitList.getJSONObject(i);
				JSONArray fieldList = currentHit.getJSONArray("fields");
				String sContentType = "";
				
				// Each entry names one field and carries a values array whose first element is
				// used. Names not checked here are ignored, and a repeated name keeps its last
				// value.
				for (int j = 0; j < fieldList.length(); j++)
				{
					JSONObject currentField = fieldList.getJSONObject(j);
					
					if(currentField.getString("field").equals("id"))
						r.sLink = currentField.getJSONArray("values").getString(0);
					if(currentField.getString("field").equals("Leadin"))
						r.sDescription = currentField.getJSONArray("values").getString(0);
					if(currentField.getString("field").equals("Pubdate"))
						r.setDateString(currentField.getJSONArray("values").getString(0));
					if(currentField.getString("field").equals("Headline"))
						r.sTitle = currentField.getJSONArray("values").getString(0);
					if(currentField.getString("field").equals("Text"))
						r.sContent = currentField.getJSONArray("values").getString(0);
					if(currentField.getString("field").equals("Author"))
						r.sAuthor = currentField.getJSONArray("values").getString(0);
					if(currentField.getString("field").equals("contenttype"))
						sContentType = currentField.getJSONArray("values").getString(0);
				}
				
				if(sContentType.equals("Article"))
				{
					try
					{
						SAXParserFactory spf = SAXParserFactory.newInstance();
						spf.setNamespaceAware(true);
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						// Don't resolve external entities in downloaded content
						try
						{
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						}
						catch (SAXException e)
						{
							// Parser doesn't support these features
						}
						// The handler is given the same record r and the base URL, so whatever it
						// fills in lands on the entry added below.
						SaxParserOpenContentObject dataHandler = new SaxParserOpenContentObject(r, sBaseURL);
						xr.setContentHandler(dataHandler);

						// The object URL is built from the id value that the field loop stored in
						// sLink.
						ByteArrayOutputStream objectStream = NetworkUtil.getByteStream(sBaseURL + "/objects/" + r.sLink);
						// The bytes are decoded with the encoding NetworkUtil reports rather than
						// a fixed one, then handed to the parser as a character stream.
						String encoding = NetworkUtil.detectEncoding(objectStream);
						ByteArrayInputStream bais = new ByteArrayInputStream(objectStream.toByteArray());
						InputSource inputSource = new InputSource(new InputStreamReader(bais, encoding));
						xr.parse(inputSource);
						
					}
					catch (SAXException e)
					{
						e.printStackTrace();
					} 
					catch (ParserConfigurationException e)
					{
						e.printStackTrace();
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}					
				}

				_data.add(r);
				
				// An iTake of zero or less means no limit; otherwise it counts down after each
				// add. Example: iSkip 2 and iTake 3 over ten hits yield hits 2, 3 and 4, counting
				// from zero.
				if(iTake > 0 && --iTake == 0)
					break;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		if( ja == null )
			Log.d("RSS", "Did not get any events!" );
		else
			Log.d("RSS", "" + ja.length());		
	}

	public LinkedList<SaxParserRSSData> getData()
	{
		return _data;
	}
}
