package com.caltevan.mediaguru.SAX;

import android.util.Log;

import com.caltevan.mediaguru.WidgetRSSItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One feed or media item. Equality and hash use only sLink, so two items with the same link count
 * as one in sets and in list lookups.
 */
public class SaxParserRSSData {
    static final String tag = "SaxParserRSSData";
	/**
	 * Static and shared by all instances: the pattern index that last parsed a date, or -1 if none
	 * has yet.
	 */
	static int iLastParseSuccess = -1;
	
	public enum Type {Video, Article};
	
	public String sTitle = "";
	public String sContent = "";   //Full article content (incl. html tags).
    public String sDescription = "";
	public String sLink = "";
	public String sGuid = "";
	public String sPubDate = "";
	public String sAuthor = "";
	public Type type = Type.Article;
	public String sVideoUrl = "";
	public String sImageUrl = "";
	public String m_ItemHtml = "";
	public String sCssData = "";
	public WidgetRSSItem oItem = null;
	/**
	 * Placeholder calendar that stays in place until a date string parses.
	 */
	public Calendar m_calendar = new GregorianCalendar(0, 0, 0);
	
	@Override
	public boolean equals(Object o) {
	    return o instanceof SaxParserRSSData ? ((SaxParserRSSData)o).sLink.equals(this.sLink) : false;
	}
	@Override
	public int hashCode() {
	    return this.sLink.hashCode();
	}	
	
	/**
	 * Returns yyyy-MM-dd, followed by " HH:mm" when bIncludeTime is true. Today, yesterday and
	 * older dates currently all use the same date format.
	 */
	public String getFormattedDate(Boolean bIncludeTime) {
    	String DateString = "";

    	Calendar calendar = Calendar.getInstance();
    	
       	if(calendar.get(Calendar.DAY_OF_YEAR) == m_calendar.get(Calendar.DAY_OF_YEAR)) {
       		DateString = new SimpleDateFormat("yyyy-MM-dd").format(m_calendar.getTime());	
       	}
       	calendar.roll(Calendar.DAY_OF_WEEK, -1);
       	if(calendar.get(Calendar.DAY_OF_YEAR) == m_calendar.get(Calendar.DAY_OF_YEAR)) {
       		DateString = new SimpleDateFormat("yyyy-MM-dd").format(m_calendar.getTime());	
       	}
        if(DateString == "")
        	DateString = new SimpleDateFormat("yyyy-MM-dd").format(m_calendar.getTime()); 
       	if(bIncludeTime)
       		DateString += " " + new SimpleDateFormat("HH:mm").format(m_calendar.getTime());
       	
       	return DateString;	
	}
	
	public void setDateString(String sDateString) {
		
	    sPubDate = sDateString;
	    
		List<String> parseStrings = new ArrayList<String>();
		// Slot 0 is empty until a pattern has succeeded, and empty slots are skipped.
		parseStrings.add("");
		// Patterns with a zone come before the zoneless ones, which would match first and drop it
	    parseStrings.add("yyyy-MM-dd'T'HH:mm:ssZ");
	    parseStrings.add("EEE, dd MMM yyyy HH:mm:ss Z");
	    parseStrings.add("EEE, dd MMM yyyy HH:mm:ss zzz");
		parseStrings.add("yyyy-MM-dd'T'HH:mm:ss'Z'");
		parseStrings.add("yyyy-MM-dd'T'HH:mm:ss");
		parseStrings.add("EEE, dd MMM yyyy HH:mm:ss");
		
		// slot 0 retries the pattern that worked last time first
		if(iLastParseSuccess != -1) {
			parseStrings.set(0, parseStrings.get(iLastParseSuccess));
		}
		
		for(int i = 0; i < parseStrings.size(); i++) {
			if(!parseStrings.get(i).equals("")) {
				try {
			    	// Uses the device default locale, so day and month names in the "EEE, dd MMM"
			    	// patterns only parse when they match that locale. parse accepts a match at
			    	// the start and ignores trailing text, so order matters. A trailing "Z" is UTC.
			    	SimpleDateFormat sdf = new SimpleDateFormat(parseStrings.get(i));
			    	if (parseStrings.get(i).endsWith("'Z'"))
			    		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			        Date parsedDate = sdf.parse(sDateString);
	
					if(parsedDate != null) {
						Log.d(tag, "parsed date wasn't null");
						m_calendar = new GregorianCalendar();
						m_calendar.setTime(parsedDate);
					}
					else {
						Log.d(tag, "parsed date was null");
					}
					// A success from slot 0 leaves the cache unchanged, because slot 0 is a copy
					// of the cached index. The last two patterns have no zone and are not cached,
					// since tried first they would take a zoned date and drop its zone.
					if(i != 0 && i < parseStrings.size() - 2) {
						iLastParseSuccess = i;
					}
					break;
				} catch(ParseException ex) {
					// Reached only after every pattern has failed, including the cached slot 0.
					if(i == parseStrings.size()-1) {
						trySedondaryParse(sDateString);
					}
				}
			}
		}
	}
	
	private void trySedondaryParse(String dateString) {
		// English locale so names such as "Mon" and "Jan" parse whatever the device language is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		Date date = null;
		
		try {
		    date = format.parse(dateString);
		} catch(ParseException ex) {}
		
		// If this parse also fails, m_calendar keeps its earlier value, while sPubDate still holds
		// the raw string.
		if(date != null) {
			m_calendar.setTime(date);
		}
	}
	
}
