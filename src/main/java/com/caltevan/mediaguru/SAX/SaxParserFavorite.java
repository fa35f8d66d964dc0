/*
 * SAX handler that applies favorite rows from XML to the local content database. The database is
 * opened in startDocument and closed in endDocument, so one instance serves one parse at a time.
 * The id and table end tags store the current id and reference URL. field and value fill a row
 * begun at a column start tag, and a column end tag attaches the id and URL and may save the row.
 * A table marked ACTION="DELETE" has its stored rows deleted when its end tag is reached.
 */
package com.caltevan.mediaguru.SAX;

import android.content.Context;
import android.util.Log;

import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParserFavorite extends DefaultHandler{
	En_contentsManager db;
	En_Content content;
	String id;
	String refURL;
	StringBuilder stringBuilder; 
	Context context;
	boolean deleting;
	
	public SaxParserFavorite(Context _context)
	{
		context = _context;
		
	}

	@Override
	public void startDocument() throws SAXException
	{
		db = new En_contentsManager(context);
		db.open();
		deleting = false;
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException
	{
		db.close();
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		// The buffer restarts at each start tag, so a parent's end tag sees only the text after
		// its last child began.
		stringBuilder = new StringBuilder();
		if(qName.equalsIgnoreCase("id"))
		{
		}
		else if(qName.equalsIgnoreCase("table"))
		{
			for(int i = 0 ; i<attributes.getLength() ; i++)
			{
				// Both the attribute name and its value are matched ignoring case.
				if(attributes.getQName(i).equalsIgnoreCase("ACTION") && attributes.getValue(i).equalsIgnoreCase("DELETE") )
				{
					Log.d("SaxParserFavorite", "Found DELETE command, deleting full table");
					deleting = true;
				}
			}
		}	
		else if(qName.equalsIgnoreCase("column"))
		{
			content = new En_Content();
		}
		else if(qName.equalsIgnoreCase("field"))
		{
		}
		else if(qName.equalsIgnoreCase("value"))
		{
		}
	} 
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
		if(qName.equalsIgnoreCase("id"))
		{
			id = stringBuilder.toString();
			System.out.println("Id: " + id);
		}else if (qName.equalsIgnoreCase("table"))
		{
			// The table's reference URL is its collected text, and it stays set for every column
			// read after this tag closes.
			refURL = stringBuilder.toString();
			System.out.println("refURL: " + refURL);
			if(deleting )
			{
				System.out.println("Deleting table " + refURL);
				db.deleteVirtualTable(refURL);
				deleting = false;
			}
		}else if(qName.equalsIgnoreCase("field"))
		{
			System.out.println("Field: " + stringBuilder.toString());
			content.setTitle(stringBuilder.toString());
		}else if(qName.equalsIgnoreCase("value"))
		{
			System.out.println("Value: " + stringBuilder.toString());
			content.setBody(stringBuilder.toString());
		}else if(qName.equalsIgnoreCase("column"))
		{
			// id and refURL hold whatever the latest id and table end tags gave, so those tags
			// must close before this column does for their values to apply.
			content.setIdentifierExtern(id);
			content.setReferenceURL(refURL);
			
			System.out.println("SAVE: content.refUrl: " + content.getReferenceURL());
			
			Log.d("SaxParserFavorite", "Checking if should save row");
			// The row is added only when checkIfRowExists returns true for its title, body and id.
			boolean shouldSave = db.checkIfRowExists(content.getTitle(), content.getBody(), id);
			if(shouldSave)
			{
				Log.d("SaxParserFavorite", "Saving " + content.getTitle() + " to db");
				db.addRow(content);	
			}
			else
			{
				Log.d("SaxParserFavorite", "Won't save to db");
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		stringBuilder.append(ch, start, length);
	}
}
