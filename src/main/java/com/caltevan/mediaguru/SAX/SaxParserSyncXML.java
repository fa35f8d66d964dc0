/*
 * Applies a sync XML to the content database. startDocument opens a contents manager and
 * endDocument closes it, so all writes happen between those two calls. An id element sets the
 * external id, and a table element's text becomes the reference URL; an ACTION="DELETE" attribute
 * on it flags the whole table for deletion. Each column element builds one row from its field text
 * as title and value text as body, and adds it when checkIfRowExists returns true.
 */
package com.caltevan.mediaguru.SAX;

import android.content.Context;
import android.util.Log;

import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParserSyncXML extends DefaultHandler {

	/**
	 * Latest id text; every column that closes after it uses this value until another id closes.
	 */
	String id;
	En_Content content;
	boolean deleting;
	Context context;
	En_contentsManager db;
	StringBuilder stringBuilder;
	/**
	 * Text of the latest table element, stored as the reference URL of each column saved after it.
	 */
	String refURL;
	
	public SaxParserSyncXML(Context _context) {
		super();
		context = _context;
	}
	@Override
	public void startDocument() throws SAXException {
		db = new En_contentsManager(context);
		db.open();
		deleting = false;
		super.startDocument();
	}
	@Override
	public void endDocument() throws SAXException {
		db.close();
		super.endDocument();
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		stringBuilder = new StringBuilder();
		
		if(qName.equalsIgnoreCase("id")) {
		}
		else if(qName.equalsIgnoreCase("table")) {
			
			for(int idx = 0; idx < attributes.getLength(); ++idx) {
				// Both the attribute name and its value are compared ignoring case, so
				// action="delete" also flags the table.
				if(attributes.getQName(idx).equalsIgnoreCase("ACTION") && 
					attributes.getValue(idx).equalsIgnoreCase("DELETE")) {
					Log.d("SaxParserFavorite", "Found DELETE command, deleting full table");
					deleting = true;
				}
			}
			
		}
		else if(qName.equalsIgnoreCase("column")) {
			// Field and value write into this object, so they need an open column before them.
			content = new En_Content();
		}
		else if (qName.equalsIgnoreCase("field")) {
		}
		else if (qName.equalsIgnoreCase("value")) {
		}
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("id")) {
		    id = stringBuilder.toString();
		    System.out.println("Id: " + id);
		}
		else if (qName.equalsIgnoreCase("table")){
			refURL = stringBuilder.toString();
			System.out.println("refURL: " + refURL);
			// The delete runs when the table closes, on the table named by its text; resetting the
			// flag keeps later tables from being deleted unless they are flagged too.
			if(deleting) {
				System.out.println("Deleting table " + refURL);
				db.deleteVirtualTable(refURL);
				deleting = false;
			}
		}
		else if (qName.equalsIgnoreCase("field")) {
		    System.out.println("Field: "+ stringBuilder.toString());
		    content.setTitle(stringBuilder.toString());
		}
		else if (qName.equalsIgnoreCase("value")) {
		    System.out.println("Value: "+ stringBuilder.toString());
		    content.setBody(stringBuilder.toString());
		}
		else if (qName.equalsIgnoreCase("column")){
		    // Uses the id and reference URL seen most recently, so those elements must close
		    // before the column that needs them.
		    content.setIdentifierExtern(id);
		    content.setReferenceURL(refURL);
		    System.out.println("SAVE: content.refUrl: " + content.getReferenceURL());
		    Log.d("SaxParserFavorite", "Checking if should save row");
		    //make sure that the entry doesn't already exist
		    boolean shouldSave = db.checkIfRowExists(content.getTitle(), content.getBody(), id);
		    if(shouldSave) {
		    	Log.d("SaxParserFavorite", "Saving " + content.getTitle() + " to db");
		    	db.addRow(content);
		    } else {
		    	Log.d("SaxParserFavorite", "Won't save to db");
		    }
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		stringBuilder.append(ch, start, length);
	}
}
