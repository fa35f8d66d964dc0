package com.caltevan.mediaguru.SAX;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SaxParserConfigData
{
	private static final String tag = "SaxParserConfigData";

	public String timestamp;
	public String version;	
	
	public Global global;
	public LinkedList<Page> pages;

	public SaxParserConfigData()
	{
		global = new Global();
		pages = new LinkedList<Page>();
	}

	/**
	 * Counts only the tab-bar pages that come before p, matching p by identity. Example: pages A
	 * (shown), B (hidden), C give C the index 1; a page not in the list returns -1.
	 */
	public Integer IconIndex(Page p)
	{
		int i = 0;
		for (Page page : pages)
		{
			if (page == p)
				return i;

			if (page.visibleInTabBar)
				i++;
		}

		return -1;
	}

	/**
	 * Compares by identity with the first widget of the first page. Null arguments return false
	 * first; otherwise at least one page with one widget must exist, or get(0) and getFirst throw.
	 */
	public boolean checkIfPageZeroWidgetZero(
			Page page, 
			Page.Widget widget) 
	{
		Log.v(tag, "checkIfPageZeroWidgetZero");
		if( page == null || widget == null )
		{
			Log.v(tag, "checkIfPageZeroWidgetZero. inParam page or widget was null. returning false");
			return false;
		}
		Log.v(tag, "checkIfPageZeroWidgetZero. Received page.name: " + page.name + " & widget.name: " + widget.name );
		Page page0 = pages.get(0);
		Page.Widget widget0 = page0.widgets.getFirst();
		Log.d(tag, "checkIfPageZeroWidgetZero. page0.name = " + page0.name + " widget0.name: " + widget0.name );
		if( page == page0 && widget == widget0 )
		{
			Log.v(tag, "THEY MATCHED, returning TRUE");
			return true;
		}
		else
		{
			Log.v(tag, "THEY did NOT match, returning FALSE");
			return false;
		}
	}

	/**
	 * Nodes are filled later through getLast(), so only the newest page receives fields.
	 */
	public void AddPage()
	{
		pages.add(new Page());
	}
	
	public static class Global
	{
		public Integer displayMode = 0;
		public String loginURL;
		public String loginUser;
		public String loginPassword;
		public String languageXML;
		public String splashScreen;

		public Company company;

		public Global()
		{
			company = new Company();
		}

		// The login belongs to the host of loginURL and is given to no other host
		public boolean IsLoginHost(String host)
		{
			return loginURL != null && host != null && host.equalsIgnoreCase(Uri.parse(loginURL).getHost());
		}

		public static class Company
		{
			public String name;
			public String contact;
			public String phone;
			public String email;
			public String web;
			public String sms;
		}
	}

	public static class Page
	{
		public Integer idPage;
		public String mode;
		public String name;
		public String displayName;
		public String iconURL;
		public String navigationBar;
		public String tabBar;
		public Boolean overflow;

		public LinkedList<Widget> widgets;
		/**
		 * Holds widgets taken out of the main list by SeparateWidgets, where FindMidget looks them
		 * up.
		 */
		public LinkedList<Widget> midgets;
		public Boolean visibleInTabBar;

		public Page()
		{
			widgets = new LinkedList<Widget>();
			midgets = new LinkedList<Widget>();
			// Every page starts visible, which is the flag IconIndex counts.
			visibleInTabBar = true;
		}

		/**
		 * The back link oParent lets a widget reach its page.
		 */
		public void AddWidget()
		{
			widgets.add(new Widget());
			widgets.getLast().oParent = this;
		}
		
		/**
		 * Walks backward so that remove(i) shifts only entries already visited. Each matching
		 * widget moves once, and midgets receive them in reverse order. Example: widgets [a:map,
		 * b:list, c:map] with {"map"} leave widgets [b] and midgets [c, a]. Every widget's type is
		 * read, so it must be set.
		 */
		public void SeparateWidgets(String[] SpecialWidgetTypes)
		{
			for(int i = widgets.size()-1; i>=0; i--)
				for(int j = 0; j < SpecialWidgetTypes.length; j++)
					if(widgets.get(i).type.equals(SpecialWidgetTypes[j]))
					{
						midgets.add(widgets.get(i));
						widgets.remove(i);
						break;
					}
		}
		/**
		 * Returns the first midget of the given type, or null when none matches.
		 */
		public Widget FindMidget(String type)
		{
			Iterator<Widget> iterator = midgets.iterator();
			while (iterator.hasNext())
			{
				Widget w = iterator.next();
				if(w.type.equals(type))
					return w;
			}
			
			return null;
		}

		public static class Widget implements Cloneable
		{
			public Integer idWidget;
			public String type;
			public String name;
			public String displayName;
			public String displayOrder;
			public String iconURL;
			public String enabled;
			public Integer positionX;
			public Integer positionY;
			public Integer width;
			public Integer height;
			public Boolean tabBar;
			public Boolean navigationBar;
			public Boolean frameOnView;
			public Integer frameTopMargin;
			public Integer frameBottomMargin;
			public Integer frameLeftMargin;
			public Integer frameRightMargin;
			public String frameColor;

			public Boolean frameShadow;
			public String frameShadowColor;

			public String scrollable;
			public String backgroundColor;
			public String backgroundImageURL;
			public String styleCSSURL;
			public String zoomLevel;
			public String progressImage;
			public String userAgent;
			public String viewType;
			public Integer startWord;
			public Boolean headers;
			public String pullDownToReload;
			public String forceReload;
			public String displayColor;
			public Boolean formCache;
			public String mapFit;
			
			public String baseURLsToOpenInBrowser;
			public Boolean blogMode;
			public String disablePages;
						
			public LinkedList<Location> locations;
			public LinkedList<Advertisement> advertisements;
			public LinkedList<Destination> destinations;
			public LinkedList<Source> sources;

			public View oView;
			public Page oParent;
			
			public ContextOverride contextButtonOverride;
			public NavigationOverride navOverride;
			public Integer articleImageWidth;
			public Integer articleHeight;
			public Integer imageDuration;
			public Boolean forceBackBtnEnabled;
			public Boolean callSetupWidget;
			
			public enum WidgetStackMode { Push, Set, Pop, Replace };			
			public enum WidgetTransition { Pop, SwipeLeft, SwipeRight, FromMap }; 
			
			public interface ContextOverride
			{
				Boolean IsEnabled();
				Bitmap GetIcon();
				void OnClick();
			}
			
			public interface NavigationOverride
			{
				String Title();
				Boolean Has(int count);
				Widget Get(int toIndex); 
				WidgetStackMode GetStackMode(int toIndex);
				WidgetTransition GetTransition(int toIndex);
			}
			
			/**
			 * These defaults stand until the parser writes a matching element; the four lists
			 * start empty.
			 */
			public Widget()
			{
				articleImageWidth = 90;
				articleHeight = 72;
				imageDuration = 5000;
				blogMode = false;
				forceBackBtnEnabled = false;
				callSetupWidget = true;
				
				locations = new LinkedList<Location>();
				advertisements = new LinkedList<Advertisement>();
				destinations = new LinkedList<Destination>();
				sources = new LinkedList<Source>();
				oView = null;
				oParent = null;
			}

			/**
			 * Object.clone copies field by field, so the copy shares its lists, view and parent
			 * with the original.
			 */
			@Override
			public Widget clone() throws CloneNotSupportedException
			{
				return (Widget) super.clone();
			}

			public void AddLocation()
			{
				locations.add(new Location());
			}

			public void AddAdvertisement()
			{
				advertisements.add(new Advertisement());
			}

			public void AddDestination()
			{
				destinations.add(new Destination());
			}

			public Source[] getSources()
			{
				Source[] ss = new Source[sources.size()];
				sources.toArray(ss);

				return ss;
			}

			public void AddSource()
			{
				sources.add(new Source());
			}

			public static class Location
			{
				public String name;
				public Integer latitudeE6;
				public Integer longitudeE6;
			}

			public static class Advertisement
			{
				public Integer idAdvertisement;
				public String name;
				public String displayName;
				public String contentURL;
				public Integer position;
				public String contentHTML;
				public Integer interval;
				public String styleCSSURL;
				public String styleXSLURL;
				public Integer cellHeight;

				public Float scale;

				/**
				 * Maps cellHeight, contentHTML, interval and position to the keys height, content,
				 * interval and position. A JSONException is printed, and the object built so far
				 * is returned.
				 */
				public JSONObject ToJSON()
				{
					JSONObject JSO = new JSONObject();

					try
					{
						JSO.put("height", cellHeight);
						JSO.put("content", contentHTML);
						JSO.put("interval", interval);
						JSO.put("position", position);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					return JSO;
				}
			}

			public static class Destination
			{
				public Integer idDestination;
				public String destinationURL;
				public String deliveryMethod;
				public String loginUser;
				public String loginPassword;
				public String sourceURL;
				public Boolean forceRefresh;
			}

			public static class Source implements Cloneable
			{
				public Integer idSource;
				public Integer position;
				public String name;
				public String iconURL;
				public Integer cellHeight;
				public Integer pictureWidth;
				public Integer pictureHeight;
				public String contentType;
				public String contentURL;
				public String styleXSLURL;
				public String cellHeadline;
				public String styleCSSURL;
				public String displayName;
				public String priority;
				public Integer columns;
				public Integer limit;

				public Source()
				{
				}

				/**
				 * Returns a field-by-field copy, or null if the clone call throws, in which case
				 * the exception is printed.
				 */
				public Source Clone()
				{
					Source s = null;
					try
					{
						s = (Source) super.clone();
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}

					return s;
				}
			}
			
			/**
			 * Unset flags read as "NO" here and in getPullDownToReload, while getScrollable
			 * defaults to "YES".
			 */
			public String getForceReload() 
			{
				return forceReload == null ? "NO" : forceReload;
			}
			
			public String getDisablePages() 
			{
				return disablePages;
			}
			
			public String getPullDownToReload() 
			{
				return pullDownToReload == null ? "NO" : pullDownToReload;
			}
			
			public String getScrollable() 
			{
				return scrollable == null ? "YES" : scrollable;
			}

			/**
			 * Unset or unmatched colors fall back to black for the frame and white for display.
			 */
			public Integer getFrameColor()
			{
				return StringToColor(frameColor, Color.BLACK);
			}
			
			public Integer getDisplayColor() {
				return StringToColor(displayColor, Color.WHITE);
			}
		}
	}
		
	/**
	 * Uses find, so the first six hex digits anywhere count: "#FF8000" gives rgb(255, 128, 0). A
	 * string with no match, or none at all, returns defaultColor.
	 */
	static int StringToColor(String sColorString, int defaultColor)
	{
		Pattern cp = Pattern.compile("([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})");
		Matcher cm = cp.matcher(sColorString == null ? "" : sColorString);

		if (cm.find())
		{
			return Color.rgb(
					Integer.parseInt(cm.group(1), 16),
					Integer.parseInt(cm.group(2), 16),
					Integer.parseInt(cm.group(3), 16));
		}

		return defaultColor;
	}
	
	public Page.Widget findWidgetByUrl(String tapUrl )
	{
        // Extract page & widget names from URL
        Pattern cp = Pattern.compile("npr://([^/]*)/?(.*)?");
        Matcher cm = cp.matcher(tapUrl);

        if (cm.find())
            for (Page p : this.pages)
                if (p.name.equals(cm.group(1)))
                {
                	if (cm.group(2).equals(""))
                		return p.widgets.getFirst();
                	
                    for (Page.Widget w : p.widgets)
                        if (w.name.equals(cm.group(2)))
                            return w;
                }
		
        return null;
	}
}
