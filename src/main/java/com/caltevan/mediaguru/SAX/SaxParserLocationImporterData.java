/*
 * Holds the text of one location's fields as SAX parsing fills them in. Every value stays a
 * String, nothing here checks or converts it, and a field left unset stays null.
 */
package com.caltevan.mediaguru.SAX;

/**
 * One location of a location XML, its coordinates kept as the text of the XML.
 */
public class SaxParserLocationImporterData {

	private String title;
	private String subTitle;
	private String targetURL;
	private String iconURL;
	/**
	 * The coordinate keeps the exact characters of its XML element, so any parsing to a number and
	 * any range check happen outside this class.
	 */
	private String latitude;
	private String longitude;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getTargetURL() {
		return targetURL;
	}

	public void setTargetURL(String targetURL) {
		this.targetURL = targetURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
