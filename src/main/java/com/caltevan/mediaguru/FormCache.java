package com.caltevan.mediaguru;

import android.content.Context;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;

import java.net.URLDecoder;

/**
 * The Form Cache uses the same table as the content-cache uses.
 * 
 * Form values are stored under nprs like this one:
 * 
 * npr://page/formfieldname1/source/form/label
 * 
 */
public class FormCache 
{

	private En_contentsManager contentManager;
	private Context mContext;
	
	/**
	 * Only the first call to createInstance sets this; later calls keep its context and ignore
	 * their own.
	 */
	private static FormCache m_FormCache = null;

	private FormCache(Context context)
	{
    	mContext = context;
    	contentManager = new En_contentsManager(mContext);
	}

	public static FormCache createInstance(Context context) 
    {
		if (m_FormCache == null)
		{
			m_FormCache = new FormCache(context);
		}
        return m_FormCache;
    }
		
    public static FormCache getInstance() {
        return m_FormCache;
    }
    	
    
    public void SetValue(SaxParserConfigData.Page.Widget w,String key, String value)
    {
    	// Stored as a form row of the contents table, where GetValue reads it.
    	AddFormRow(w, key, value, null);
    }
    
    public void SetValueFromURL(SaxParserConfigData.Page.Widget w, String url) 
    {

    	// Element 0 is the text before the first "?". Each row made from this URL stores it as its
    	// reference URL.
    	String[] originalURL = url.split("\\?");
    	
    	String sParams = url;
    	if (url.contains("?"))
    	{
    		sParams = url.substring(url.indexOf("?")+1);
        	String[] tempIterator2 = sParams.split("&");
        	for (String var : tempIterator2)
    		{
            	
            	// "a=" splits to one element and is skipped. "a=b=c" stores only "b" under "a".
            	String[] kvpArr = var.split("=");
            	if(kvpArr.length > 1){
            		AddFormRow(w, kvpArr[0], URLDecoder.decode(kvpArr[1]), originalURL[0]);
            	}
    		}
    	}
    }

    // A row titled npr://page/widget/source/form/key holding the value.
    private void AddFormRow(SaxParserConfigData.Page.Widget w, String key, String value, String referenceURL)
    {
		En_Content en_contentsObj = new En_Content();
    	String title = "npr://" + w.oParent.name +  "/" + w.name + "/source/form/" + key;
    	en_contentsObj.setBody( value );
    	en_contentsObj.setTitle( title );
    	en_contentsObj.setReferenceURL( referenceURL );
    	en_contentsObj.setValid("0");
    	en_contentsObj.setType("form");
    	en_contentsObj.setTimeStamp(System.currentTimeMillis());
    	contentManager.addRow( en_contentsObj );
    }
    
    /**
     * Gives "" when no row matches, so callers that put the result into text never receive null.
     */
    public String GetValue(String key)
    {
    	String retValue = "";
    	
    	En_Content obj = contentManager.getRow(key);
    	
    	if (obj!=null)
    	{
    		retValue = obj.getBody();
    	}
    	else if(key.indexOf("/form/") == -1)
    	{
    		// key in page/widget/label form: look it up as
			// npr://page/widget/source/form/label
			String[] splitStr = key.split("/");
			String newKey = "npr://" + splitStr[0] + "/" + splitStr[1] + "/source/form/" + splitStr[2];
			obj = contentManager.getRow(newKey);
			if (obj!=null)
	    	{
	    		retValue = obj.getBody();
	    	}
    	}
    	else if( key.indexOf("/form/") != -1 )
    	{
    		// rebuild the npr key from its page, widget and field parts

    		String[] splitStr = key.split("/");
    		if( splitStr.length >= 7 )
    		{
    			String newKey = splitStr[0] + "//" + splitStr[2] + "/" + splitStr[3] + "/source/form/" + splitStr[6];
    			obj = contentManager.getRow(newKey);
				if (obj!=null)
		    	{
		    		retValue = obj.getBody();
		    	}
    		}
    	
    	}
    	
    	return retValue;
    }
}
