/*
 * Carries one row between En_contentsManager and its callers. The fields match the table's columns
 * one to one, in the order of En_contentsManager.COLUMNS. There is no _id field, so two rows read
 * back with equal values cannot be told apart.
 */
package com.caltevan.mediaguru.tables;

/**
 * One row of the contents table: a titled value, with the reference URL and external id of the
 * sync table it came from.
 */
public class En_Content {

	private String title;
	private String body;
	/**
	 * A primitive, so an object whose time was never set carries 0, and addRow stores 0 rather
	 * than NULL.
	 */
	private long timeStamp;
	private String referenceURL;
	private String identifierExtern;
	/**
	 * Held and stored as text, not as a boolean. This class gives its values no meaning.
	 */
	private String valid;
	private String type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getReferenceURL() {
		return referenceURL;
	}

	public void setReferenceURL(String referenceURL) {
		this.referenceURL = referenceURL;
	}

	public String getIdentifierExtern() {
		return identifierExtern;
	}

	public void setIdentifierExtern(String identifierExtern) {
		this.identifierExtern = identifierExtern;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
