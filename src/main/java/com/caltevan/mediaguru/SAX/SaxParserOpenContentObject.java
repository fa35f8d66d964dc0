/*
 * Enriches an existing feed item with details from an Open Content object XML. A slash-joined path
 * of local names tracks the open elements, and the most recent id attribute is remembered. When an
 * element closes, its path decides whether to set the item's date or author or, once, to look up
 * an image URL through a search request. The path is trimmed at every end tag, so it always
 * mirrors the open elements.
 */
package com.caltevan.mediaguru.SAX;

import android.util.Log;

import com.caltevan.mediaguru.NetworkUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for Details of Objects of the OpenContent Searchstream. 
 * 
 * This is used to retreive specific article informations from an Open Content object stream.
 * The given SaxParserRSSData object is enriched by the additional information.
 */
public class SaxParserOpenContentObject extends DefaultHandler {

	//Internal help vars
	StringBuilder dataField;
	private String Path = "";
	private int iElementID = 0;
	private String sBaseURL = "";
	SaxParserRSSData data = null;


    public SaxParserOpenContentObject(SaxParserRSSData d, String sBaseURL)
    {
    	data = d;
    	this.sBaseURL = sBaseURL;
    }


	//Sax Handler Methods
	@Override
    public void startDocument() throws SAXException {
		Log.d("SaxParserOpenContentObject", "OpenContent Document Parsing Started");
    }
    @Override
    public void endDocument() throws SAXException {
		Log.d("SaxParserOpenContentObject", "OpenContent Document Parsing Finished");
    }
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        dataField = new StringBuilder(50);
	    // For example, after npexchange and article have started the path reads
	    // "/npexchange/article".
	    Path += "/" + localName;
	    
	    Log.d("SaxParserOpenContentObject", "Path: " + Path);
	    
	    for(int idx = 0; idx < atts.getLength(); ++idx) {
	    	if(atts.getLocalName(idx).equals("id")) {
	    		// Each element carrying an id attribute overwrites the stored id, so at the end of
	    		// image_id it holds the id from the latest start tag that had one;
	    		// Integer.parseInt throws on non-numeric text.
	    		iElementID = Integer.parseInt(atts.getValue(idx));
	    	}
	    }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

	    if(Path.equals("/npexchange/article/created_date")) {
	    	data.setDateString( dataField.toString() );
	    }
	    else if(Path.equals("/npexchange/article/user_id")) {
	    	data.sAuthor = dataField.toString();
	    }
	    else if(data.sImageUrl.equals("") &&
	    		Path.equals("/npexchange/article/articleparts/articlepart/imagecontainers/imagecontainer/image_id")) {
	    	
	    	// This branch only runs while the item has no image URL, so only the first image_id
	    	// that yields a result sets it; the search uses the remembered element id.
	    	JSONParserOpenContent imageParser =
	    			new JSONParserOpenContent(
	    				NetworkUtil.getByteStream(sBaseURL + "/search?ImageId=" + iElementID),
	    				sBaseURL, 0, 1);
	    	
	    	if(imageParser.getData().size() > 0) {
	    		// The preview URL is the base URL, then "/objects/", the first search hit's link
	    		// and "/files/preview.jpg".
	    		data.sImageUrl = sBaseURL + "/objects/" + 
	    							imageParser.getData().getFirst().sLink +
	    							"/files/preview.jpg";
	    	}
	    	
	    }
	    
	    // Drops "/" plus the local name from the end; "/npexchange/article" closing "article"
	    // becomes "/npexchange".
	    Path = Path.substring(0, Path.length() - (localName.length()+1));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        dataField.append(ch, start, length);
    }
}
