/*
 * Reads a small configuration XML for a timestamp, an app mode and a list of available languages.
 * The caller sets langURL before parsing. When the local element closes, its semicolon-separated
 * language codes are compared with the device language, and langURL is either rewritten to point
 * at the localized file or cleared. After parsing, the getters return the values read.
 */
package com.caltevan.mediaguru.SAX;

import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandlerQuick extends DefaultHandler {
    static final String tag = "XmlHandlerQuick";
	/**
	 * Text of the current element; a new buffer is made at every start tag.
	 */
	StringBuilder stringBuilder;
 
	//values read from the XML
	String timestamp;
	String appmode;
	
	String langURL;
	
	public String getLangURL() {
		return langURL;
	}

	public void setLangURL(String langURL) {
		this.langURL = langURL;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// appmode resets per document, so getAppMode returns "" when no appmode element appears;
		// timestamp is not reset here.
		appmode = "";
		Log.v(tag, "Started !");
	}
 
	@Override
	public void endDocument() throws SAXException {
		Log.v(tag, "Done!");
		super.endDocument();
	}
 
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		stringBuilder = new StringBuilder();
 
		if (localName.equalsIgnoreCase("timestamp")) {
			timestamp = "";
		}
		if (localName.equalsIgnoreCase("appmode")) {
			appmode = "";
		}
	}
 
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("local")) {
			String locale = Locale.getDefault().getLanguage();
			locale = locale.toLowerCase();
			Log.d(tag,"found LOCAL! will change to " + locale + " language if possible: " + stringBuilder.toString());
			// For example, the text "EN;de" becomes ["en", "de"], which matches a device language
			// of "de".
			String[] array = stringBuilder.toString().toLowerCase().split(";");
			Log.d(tag, "found " + array.length + " languages");
			List<String> list = Arrays.asList(array);
			if (list.contains(locale)) {
				Log.d(tag, "found it in array!");
				String fileName = getXmlFileName();
				Log.d(tag, fileName);
				// Every occurrence of the file name gets the suffix; "a/b/strings.xml" with "de"
				// becomes "a/b/strings_de.xml".
				langURL = langURL.replace(fileName, fileName + "_" + locale);
			} else {
				// An empty URL tells the caller that no file exists for the device language.
				langURL = "";  //no localized file available
			}
			Log.d(tag, "langUrl = " + langURL);
		}
		if (localName.equalsIgnoreCase("timestamp")) {
			timestamp = stringBuilder.toString();
		}
		if (localName.equalsIgnoreCase("appmode")) {
			Log.d(tag,"found appmode! " + stringBuilder.toString());
			appmode = stringBuilder.toString();
		}
	}
	
	public String getTimeStamp() {
		Log.v(tag,"returning timestamp: " + timestamp);
		return timestamp;
	}
	
	public String getAppMode() {
		Log.v(tag,"returning appmode: " + appmode);
		return appmode;
	}
 
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		stringBuilder.append(ch, start, length);
	}
	
    public String getXmlFileName() {
    	Log.d(tag, "langURL: " + langURL);
    	// The file name is the part after the last slash, minus its last four characters, so
    	// "a/b/strings.xml" gives "strings".
    	String[] components = langURL.split("/");
    	int last = components.length - 1;
    	String filename = components[last];
    	//trim off extension
    	filename = filename.substring(0, filename.length() - 4);
    	Log.d(tag, "getXmlFileName: " + filename);
    	return filename;
    }
}
