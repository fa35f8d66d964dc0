package com.caltevan.mediaguru.SAX;

/**
 * Holds the data of one slideshow track
 */
public class SaxParserSlideshowData {

	/**
	 * Defaults are empty strings, so a track with a missing element reads "" rather than null.
	 */
	public String title = "";
	public String creator = "";
	public String location = "";
	public String annotation = "";

    
}
