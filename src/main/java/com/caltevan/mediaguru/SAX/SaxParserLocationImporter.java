/*
 * Builds a list of location entries from a location XML through SAX callbacks. Each location
 * element appends an empty entry, and text gathered since the last start tag is copied into that
 * last entry when a known child element closes while the in-location flag is set. Callers hand the
 * handler to a SAX parser and read the result through getData afterwards.
 */
package com.caltevan.mediaguru.SAX;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is used to convert a location XML into a list of location elements
 */
public class SaxParserLocationImporter extends DefaultHandler {

    /** This holds our data. */
    private LinkedList<SaxParserLocationImporterData> _data;
    
	//Internal help vars
	private boolean _InLocation = false;
	/**
	 * Text buffer for the element being read; it is replaced at every start tag, so it only holds
	 * text seen since the most recent start tag.
	 */
	StringBuilder dataField;


    /**
     * SaxParserLocationImporter constructor
     *
     */
	public SaxParserLocationImporter() {
		super();

		_data = new LinkedList<SaxParserLocationImporterData>();
	}

    /**
     * Getter for location data.
     *
     * @return the data we parsed from the XML
     */
    public LinkedList<SaxParserLocationImporterData> getData() {
        return _data;
    }

	//Sax Handler Methods
    @Override
    public void startDocument() throws SAXException {
		System.out.println("startDocument LocationImporter");
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
		System.out.println("endDocument LocationImporter");
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        dataField = new StringBuilder(100);
		// The new entry must exist before any child closes, because each child value is written
		// into the last entry of the list.
		if (localName.equalsIgnoreCase("location")) {
			_InLocation = true;
			_data.add(new SaxParserLocationImporterData());
		}
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("location")) {
			_InLocation = false;
		}
		
		if(_InLocation) {
			// Child names are compared on the qualified name ignoring case, so "TITLE" and "title"
			// both fill the title.
			if (qName.equalsIgnoreCase("title")) {
				_data.getLast().setTitle(dataField.toString());
			}
			if (qName.equalsIgnoreCase("subTitle")) {
				_data.getLast().setSubTitle(dataField.toString());
			}
			if (qName.equalsIgnoreCase("targetURL")) {
				_data.getLast().setTargetURL(dataField.toString());
			}
			if (qName.equalsIgnoreCase("iconURL")) {
				_data.getLast().setIconURL(dataField.toString());
			}
			if (qName.equalsIgnoreCase("Latitude")) {
				_data.getLast().setLatitude(dataField.toString());
			}
			if (qName.equalsIgnoreCase("Longitude")) {
				_data.getLast().setLongitude(dataField.toString());
			}
		}
    }

    @Override
    public void characters(char[] ch, int start, int length) {
		// A parser may deliver one text node in several calls, so the pieces are appended instead
		// of replacing the buffer.
		dataField.append(ch, start, length);
    }
	
}
