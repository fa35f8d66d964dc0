package com.caltevan.mediaguru.SAX;

/**
 * One string of a language XML: its name and its translated value.
 */
public class SaxParserLanguageXMLData {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
