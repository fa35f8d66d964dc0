package com.caltevan.mediaguru.SAX;

import android.util.Log;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is used to convert a slideshow XML into a list of slideshow images
 */
public class SaxParserSlideshow extends DefaultHandler {

    /** This holds our data. */
    private LinkedList<SaxParserSlideshowData> _data;
    
	//Internal help vars
	StringBuilder dataField;


    /**
     * SaxParserSlideshow constructor
     *
     */
	public SaxParserSlideshow() {
		super();

		_data = new LinkedList<SaxParserSlideshowData>();
	}

    /**
     * Getter for slideshow data.
     *
     * @return the data we parsed from the file
     */
    public LinkedList<SaxParserSlideshowData> getData() {
        return _data;
    }

	//Sax Handler Methods
	@Override
    public void startDocument() throws SAXException {
		Log.d("SaxParserSlideshow", "Parsing Started");
		// Cleared so a handler reused for a second document does not keep earlier tracks.
		_data.clear();
    }
    @Override
    public void endDocument() throws SAXException {
    }
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
		Log.d("SaxParserSlideshow", "BeginElement " + localName);
        // Reset on each start tag, so a closing leaf element sees just its own text.
        dataField = new StringBuilder(500);
			
		if(localName.equals("track")) {
			// Each track element starts a new entry. A title, creator, location or annotation
			// before the first track belongs to the playlist and is skipped.
			_data.add(new SaxParserSlideshowData());
		}
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
			if (_data.isEmpty())
				return;
		
			// Fields are matched by local name at any depth. A later element with the same name
			// overwrites the field of the last track.
			if (localName.equals("title")) {
				_data.getLast().title = dataField.toString();
			}
			if (localName.equals("creator")) {
				_data.getLast().creator = dataField.toString();
			}
			if (localName.equals("location")) {
				_data.getLast().location = dataField.toString();
			}
			if (localName.equals("annotation")) {
				_data.getLast().annotation = dataField.toString();
			}
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        dataField.append(ch, start, length);
    }
}
