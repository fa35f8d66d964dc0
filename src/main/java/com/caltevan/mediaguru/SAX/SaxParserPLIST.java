/*
 * Turns a property-list XML into a list of video items. The text of each key element becomes the
 * current key, and each string element that follows is stored into the last item according to that
 * key. A "Title" string starts a new item, so every other field attaches to the most recent title.
 * startDocument empties the list, so a reused handler only returns the latest document.
 */
package com.caltevan.mediaguru.SAX;

import android.util.Log;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is used to convert a PLIST XML into a list of media elements
 */
public class SaxParserPLIST extends DefaultHandler {

    /** This holds our data. */
    private LinkedList<SaxParserRSSData> _data;
    /**
     * Keeps the text of the latest key element until another key closes.
     */
    private String currentKey = "";
    
	//Internal help vars
	StringBuilder dataField;


    /**
     * SaxParserPLIST constructor
     *
     */
	public SaxParserPLIST() {
		super();

		_data = new LinkedList<SaxParserRSSData>();
	}

    /**
     * Getter for feed data.
     *
     * @return the data we parsed from the feed
     */
    public LinkedList<SaxParserRSSData> getData() {
        return _data;
    }

	//Sax Handler Methods
	@Override
    public void startDocument() throws SAXException {
		Log.d("SaxParserPLIST", "Parsing Started");
		_data.clear();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
		Log.d("SaxParserPLIST", "BeginElement " + localName);
        dataField = new StringBuilder(500);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		
			if (localName.equals("key")) {
				currentKey = dataField.toString();
			}
			if (localName.equals("string")) {
				if(currentKey.equals("Title")) {
					// Image, Description, PubDate and Url write to the last item, so the document
					// needs a Title string before any of them.
					_data.add(new SaxParserRSSData());
					_data.getLast().type = SaxParserRSSData.Type.Video;
					_data.getLast().sTitle = dataField.toString();
				}
				if(currentKey.equals("Image")) {
					// Image replaces the content with an img tag and Description appends to it;
					// Image "a.jpg" then Description "Hi" gives <img src="a.jpg"/>Hi, while the
					// reverse order loses the description.
					_data.getLast().sContent = "<img src=\"" + dataField.toString() + "\"/>";
				}
				if(currentKey.equals("Description")) {
					_data.getLast().sContent += dataField.toString();
				}
				if(currentKey.equals("PubDate")) {
					_data.getLast().setDateString( dataField.toString() );
				}
	            if(currentKey.equals("Url")) {
	            	// The same Url text serves as both the item link and its video URL.
	            	_data.getLast().sLink = dataField.toString();
	            	_data.getLast().sVideoUrl = dataField.toString();
	            }
			}
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        dataField.append(ch, start, length);
    }
}
