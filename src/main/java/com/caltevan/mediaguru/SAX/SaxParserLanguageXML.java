package com.caltevan.mediaguru.SAX;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is used to convert a language XML into a list of name/value string entries
 */
public class SaxParserLanguageXML extends DefaultHandler {

    /** This holds the parsed data. */
    private LinkedList<SaxParserLanguageXMLData> _data;
    
	//Internal help vars
	private boolean _InString = false;
	StringBuilder dataField;


    /**
     * SaxParserLanguageXML constructor
     *
     */
	public SaxParserLanguageXML() {
		super();

		_data = new LinkedList<SaxParserLanguageXMLData>();
	}

    /**
     * Getter for received data.
     *
     * @return list of parsed string entries, each holding a name and a value
     */
    public LinkedList<SaxParserLanguageXMLData> getData() {
        return _data;
    }

	//Sax Handler Methods
    @Override
    public void startDocument() throws SAXException {
		System.out.println("startDocument LanguageXML");
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
		System.out.println("endDocument LanguageXML");
        super.endDocument();
    }

    /**
     * The buffer is reset at every start tag, so at an end tag it holds only the text since the
     * most recent opening tag, which is the whole text of a leaf element such as name or value.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        dataField = new StringBuilder(100);
		if (localName.equalsIgnoreCase("string")) {
			_InString = true;
			// Each string element opens a new entry, and the name and value that follow are
			// written into it through getLast.
			_data.add(new SaxParserLanguageXMLData());
		}
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("string")) {
			_InString = false;
		}
		
		// Only name and value inside a string element are taken. They are matched by qName, so a
		// prefixed tag such as x:name is not picked up.
		if(_InString) {
			if (qName.equalsIgnoreCase("name")) {
				_data.getLast().setName(dataField.toString());
			}
			if (qName.equalsIgnoreCase("value")) {
				_data.getLast().setValue(dataField.toString());
			}
		}
    }

    @Override
    public void characters(char[] ch, int start, int length) {
		// A parser may split one text node across several calls, so the text is appended rather
		// than assigned.
		dataField.append(ch, start, length);
    }
	
}
