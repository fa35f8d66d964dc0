package com.caltevan.mediaguru.SAX;

import android.util.Log;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is used to convert a news feed XML into a list of news elements
 */
public class SaxParserRSS extends DefaultHandler {

    /** This holds our data. */
    private LinkedList<SaxParserRSSData> _data;
    /**
     * Log tag shared by all log calls in this handler.
     */
    static final String tag = "SaxParserRSS";
    
	//Internal help vars
	private boolean _InItem = false;
	private boolean _LinkAtt = false;
	StringBuilder dataField;


    /**
     * SaxParserRSS constructor
     *
     */
	public SaxParserRSS() {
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
		Log.d(tag, "Parsing Started");
		_data.clear();
    }
    @Override
    public void endDocument() throws SAXException {
		Log.d(tag, "Parsing finished");
    }
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        dataField = new StringBuilder(500);
			
		// "item" is the RSS element and "entry" the Atom one, and either starts a new record.
		if(localName.equals("item") || localName.equals("entry")) {
			_InItem = true;
			// Reset per item so an href link from the previous item does not block a text link in
			// this one.
			_LinkAtt = false;
			_data.add(new SaxParserRSSData());
		}
		// An Atom-style link with attributes takes the link from its href when it is the
		// alternate one (no rel); replies, edit and self links are not the article. Afterwards,
		// text content of link elements in the same item is ignored.
		if (localName.equals("link") && atts.getLength() > 0) {
			_LinkAtt = true;
			String rel = atts.getValue("rel");
			if (_data != null && _data.size() > 0 && (rel == null || rel.equals("alternate"))) {
				_data.getLast().sLink = atts.getValue("href");
			}
		}
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
		
		if (localName.equals("item") || localName.equals("entry"))  {
			_InItem = false;
		}
		// Fields are only read inside an item or entry, so channel-level title, link and so on are
		// skipped.
		if(_InItem) {
			// Matching is on qName with its prefix, which is why "content:encoded" and
			// "dc:creator" are written out in full.
			if (qName.equals("title")) {
				_data.getLast().sTitle = dataField.toString();
			}
			if (qName.equals("description") || qName.equals("summary")) {
				_data.getLast().sDescription = dataField.toString();
			}
			if (qName.equals("content:encoded")) {
				_data.getLast().sContent = dataField.toString();
			}
			if (qName.equals("author") || qName.equals("dc:creator")) {
				_data.getLast().sAuthor = dataField.toString();
			}
			if (qName.equals("link") && !_LinkAtt) {
				_data.getLast().sLink = dataField.toString();
			}
			// Several date tags are accepted, and the one that closes last within an item wins.
			if (qName.equals("pubDate") || qName.equals("date") || qName.equals("dc:date") || qName.equals("published") || qName.equals("updated")) {
				_data.getLast().setDateString( dataField.toString() );
			}
			if (qName.equals("guid")) {
				_data.getLast().sGuid = dataField.toString();
			}
		}
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        dataField.append(ch, start, length);
    }
}
