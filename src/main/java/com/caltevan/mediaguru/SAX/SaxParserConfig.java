/*
 * SAX handler that fills a SaxParserConfigData tree from configuration XML by tracking the current
 * element path. startElement extends the path and appends new pages, widgets, sources,
 * advertisements, destinations and locations at fixed paths. endElement shortens the path and, by
 * reflection, writes the element's text into the public field of the same name on the object
 * owning the parent path. startDocument must run first because it creates the data object, and the
 * path logic expects well-nested elements.
 */
package com.caltevan.mediaguru.SAX;

import android.util.Log;

import java.lang.reflect.Field;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParserConfig extends DefaultHandler
{
	SaxParserConfigData data;
	StringBuilder dataField;
	/**
	 * Slash-separated local names of the open elements, such as "/BrandXML/pages/page".
	 */
	private String Path = "";
	
	public SaxParserConfigData GetData()
	{
		return data;
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		Log.d("SaxParserConfig", "Parsing Started");
		data = new SaxParserConfigData();
	}

	@Override
	public void endDocument() throws SAXException
	{
		Log.d("SaxParserConfig", "Parsing finished");
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Either root name maps onto the same paths, so both document forms fill the same tree.
		if (localName.equals("NPReaderConfiguration"))
			localName = "BrandXML";

		// The buffer restarts at each start tag, so at an end tag it holds only the text since the
		// most recent start tag.
		dataField = new StringBuilder(50);

		Path += "/" + localName;

		if (Path.equals("/BrandXML/pages/page"))
			data.AddPage();

		if (Path.equals("/BrandXML/pages/page/widgets/widget"))
			data.pages.getLast().AddWidget();

		if (Path.equals("/BrandXML/pages/page/widgets/widget/sources/advertisment"))
			data.pages.getLast().widgets.getLast().AddAdvertisement();

		if (Path.equals("/BrandXML/pages/page/widgets/widget/destinations/destination"))
			data.pages.getLast().widgets.getLast().AddDestination();

		if (Path.equals("/BrandXML/pages/page/widgets/widget/sources/source"))
			data.pages.getLast().widgets.getLast().AddSource();

		if (Path.equals("/BrandXML/pages/page/widgets/widget/locations/location"))
			data.pages.getLast().widgets.getLast().AddLocation();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (localName.equals("NPReaderConfiguration"))
			localName = "BrandXML";

		// Drops "/" plus the element's name from the end, so Path now names the parent. Example:
		// ending "name" turns "/BrandXML/pages/page/name" into "/BrandXML/pages/page", whose owner
		// is the last page, and that page's name field gets the text.
		Path = Path.substring(0, Path.length() - (localName.length() + 1));

		Object o = null;
		Class<? extends Object> tClass = null;

		if (Path.equals("/BrandXML"))
			o = data;
		if (Path.equals("/BrandXML/global"))
			o = data.global;
		if (Path.equals("/BrandXML/global/company"))
			o = data.global.company;
		if (Path.equals("/BrandXML/pages/page"))
			o = data.pages.getLast();
		if (Path.equals("/BrandXML/pages/page/widgets/widget"))
			o = data.pages.getLast().widgets.getLast();
		if (Path.equals("/BrandXML/pages/page/widgets/widget/locations/location"))
			o = data.pages.getLast().widgets.getLast().locations.getLast();
		if (Path.equals("/BrandXML/pages/page/widgets/widget/sources/advertisment"))
			o = data.pages.getLast().widgets.getLast().advertisements.getLast();
		if (Path.equals("/BrandXML/pages/page/widgets/widget/destinations/destination"))
			o = data.pages.getLast().widgets.getLast().destinations.getLast();
		if (Path.equals("/BrandXML/pages/page/widgets/widget/sources/source"))
			o = data.pages.getLast().widgets.getLast().sources.getLast();

		if (o != null)
			tClass = o.getClass();

		// Only Integer, String and Boolean fields are written; an element that names a list or
		// nested-object field is found but left untouched.
		if (tClass != null)
		{
			try
			{
				Field tField = tClass.getField(localName);

				// Empty text becomes 0; any other non-number raises NumberFormatException, which
				// is only printed.
				if (tField.getType() == Integer.class)
					tField.set(o, Integer.parseInt(dataField.toString().equals("") ? "0" : dataField.toString()));

				if (tField.getType() == String.class)
					tField.set(o, dataField.toString());

				// A Boolean is true only for "yes" in any case; every other text, empty included,
				// gives false.
				if (tField.getType() == Boolean.class)
					tField.set(o, dataField.toString().toUpperCase().equals("YES"));
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				// Elements with no matching public field are logged and skipped.
				Log.d("RSS", "Missing field: " + Path + "/" + localName);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				Log.d("RSS", Path + "/" + localName);
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		dataField.append(ch, start, length);
	}
}
