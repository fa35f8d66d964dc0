/*
 * Shows a map whose markers come from an XML feed named by the intent's "locxml" source list, and
 * opens a marker's link when its info window is clicked. onCreate takes the last source's
 * contentURL, expands it through CommandHandler when it holds a get_value command, and starts
 * ReadLocationAsyncTask. The task downloads and SAX-parses the feed in the background, then on the
 * main thread adds one marker per location and records each marker id's target URL in
 * contentURLMap. onInfoWindowClick looks that URL up and hands it, with the first widget config,
 * to the static link handler. Network location updates centre the camera once and then stop.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.caltevan.mediaguru.SAX.SaxParserLocationImporter;
import com.caltevan.mediaguru.SAX.SaxParserLocationImporterData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.lindab.taksystem2.R;

public class MapsActivity   
extends FragmentActivity   
implements LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener 

{
	public static SetupWidgetInterface swi;
	/**
	 * Stores the callback in a static field, so it is shared by every instance of the activity.
	 */
	public static void SetSetupWidgetInterface(SetupWidgetInterface callback) {
		Log.d(TAG, "setupwidgetinterface MapsActivity");
		swi = callback;
	}

	/**
	 * First widget from the "widgetConf" extra; it is passed back with every link click.
	 */
	public SaxParserConfigData.Page.Widget widgetConf;


	/**
	 * Static and shared across instances; while it is null, info window clicks only look up the
	 * URL and log.
	 */
	public static WidgetHTML4.LinkClicked myLinkClickHandler = null;

	public static void SetOnLinkListener(WidgetHTML4.LinkClicked callback) {

		Log.d(TAG, "setonlinkListener");
		myLinkClickHandler = callback;
	}

	private static final String TAG = "Maps";
	private GoogleMap map;
	private LocationManager locationManager;
	/**
	 * The update interval is in milliseconds (100) and the distance is in metres (1000).
	 */
	private static final long MIN_TIME = 100;
	private static final float MIN_DISTANCE = 1000;
	private Marker marker; 
	/**
	 * Maps a marker id to its target URL, or to "" when the feed gave none, so every added marker
	 * has an entry.
	 */
	public HashMap<String, String> contentURLMap;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplayout);
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		SupportMapFragment mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));

		mMapFragment.getView().setVisibility(View.VISIBLE);

		// Without map services the fragment gives no map, and no markers are loaded below
		if ( map != null ) {
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().isMyLocationButtonEnabled();
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.setMyLocationEnabled(true);
		map.setOnInfoWindowClickListener(this);
		map.setOnMarkerClickListener(this);
		}
		contentURLMap = new HashMap<String, String>();



		locationManager = ( LocationManager ) getSystemService(Context.LOCATION_SERVICE);
		// The activity is its own listener; updates stop after the first fix in onLocationChanged
		// or in onDestroy.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				MIN_TIME, MIN_DISTANCE, this );

		//GET INTENT DATA
		Intent intent = getIntent();
		// Both extras are serialized lists: the source list supplies the feed address, and the
		// widget list's first element becomes widgetConf.
		final LinkedList<SaxParserConfigData.Page.Widget.Source> sourceList = (LinkedList<SaxParserConfigData.Page.Widget.Source>) intent.getExtras().get("locxml");
		final LinkedList<SaxParserConfigData.Page.Widget> widgetConfList = (LinkedList<SaxParserConfigData.Page.Widget>) intent.getExtras().get("widgetConf");
		widgetConf = widgetConfList.getFirst();
		ListIterator<SaxParserConfigData.Page.Widget.Source> itr = sourceList.listIterator();
		// Only the last source counts, because each pass overwrites sourceURL; with sources A then
		// B, B is loaded.
		while(itr.hasNext()) {
			SaxParserConfigData.Page.Widget.Source mySource = itr.next();
			System.out.println(mySource.contentURL);
			sourceURL = mySource.contentURL;
		}

		// A URL holding a get_value command is wrapped in a one-element array for
		// ApplyCommandsStatic, and the first result replaces it.
		if (sourceURL.contains("{cmd:get_value")) {
			String slArray[] = new String [1];
			slArray[0] = sourceURL;
			sourceURL = CommandHandler.ApplyCommandsStatic(this, slArray, null)[0];
		}

		if ( map != null ) {

			// The task is started only when a map exists, since onPostExecute adds markers to it
			// without checking.
			ReadLocationAsyncTask task = new ReadLocationAsyncTask(); 
			task.execute(new String [] {sourceURL});

		}

	}
	//Keeps the map fragment visible
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();

		SupportMapFragment mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map));

		mMapFragment.getView().setVisibility(View.VISIBLE);		
	}

	/** 
	 * Method moves camera to current location. The camera is somewhat 
	 * zoomed to give users a feeling of current position
	 */
	public void onLocationChanged(Location location) 
	{
		// Zoom level 15 gives a street-level view around the fix.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
				new LatLng(location.getLatitude(), location.getLongitude()), 15);
		if ( map != null )
			map.animateCamera(cameraUpdate);
		// Removing updates after the first fix makes the camera jump only once, so later movement
		// does not pull the view away from markers.
		locationManager.removeUpdates(this);

	}

	// A map closed before its first fix stops listening
	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public boolean onMarkerClick(final Marker marker) {
		// Returning false lets the map run its default marker click handling, which shows the info
		// window that onInfoWindowClick reacts to.
		return false;
	}

	//Handles click on infoWindow. 
	@Override
	public void onInfoWindowClick(Marker marker) {
		Log.d("Maps", "oview onInfoWindowClick");
		String markerURL = "";
		// The key is the map's own marker id, which onPostExecute used when filling the map.
		markerURL = contentURLMap.get(marker.getId());

		// The parent check only writes a log line and does not change what happens next.
		if (getParent() != null) {
			Log.d("Maps", "oview has parent!!!!!!!!!");

		}else {
			Log.d("Maps", "oview has parent!!!!!!!!! NOT!!!");
		}

		if (myLinkClickHandler != null) {
			myLinkClickHandler.OnLink(markerURL, widgetConf);
		}


	}

	String sourceURL;
	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground runs on a worker
	 * thread, so the parsed list travels between them through locationIterator.
	 */
	class ReadLocationAsyncTask   
	extends AsyncTask<String,  Void,  String>  { 

		/**
		 * parsedResult is never assigned, so doInBackground returns null; onPostExecute ignores
		 * its argument and reads locationIterator instead.
		 */
		String parsedResult;
		ListIterator<SaxParserLocationImporterData> locationIterator;
		String url;
		/**
		 * This hides the activity's sourceURL; the URL passed to execute is ignored and this
		 * field, rebuilt in onPreExecute, is fetched.
		 */
		String sourceURL;

		protected void onPreExecute() {

			//GET INTENT DATA
			Intent intent = getIntent();
			final LinkedList<SaxParserConfigData.Page.Widget.Source> something = (LinkedList<SaxParserConfigData.Page.Widget.Source>) intent.getExtras().get("locxml");
			ListIterator<SaxParserConfigData.Page.Widget.Source> itr = something.listIterator();
			while(itr.hasNext()) {
				SaxParserConfigData.Page.Widget.Source mySource = itr.next();
				System.out.println(mySource.contentURL);
				sourceURL = mySource.contentURL;
			}

			if (sourceURL.contains("{cmd:get_value")) {
				String slArray[] = new String [1];
				slArray[0] = sourceURL;
				sourceURL = CommandHandler.ApplyCommandsStatic(MapsActivity.this, slArray, null)[0];
			}
		}


		protected String doInBackground(String... urls)  {

			try {
				// OpenHttpConnection returns the body stream for HTTP 200, returns null for any
				// other code and throws IOException when connecting fails.
				InputSource iStream = new InputSource(NetworkUtil.OpenHttpConnection(sourceURL));

				SaxParserLocationImporter dataHandler = new SaxParserLocationImporter();

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				try {
					// Turning off external general and parameter entities keeps the parser from
					// fetching content the feed refers to; a factory that rejects these features
					// is used as it is.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser does not support these features
				}
				SAXParser sp;
				sp = spf.newSAXParser();
				sp.parse(iStream, dataHandler);
				// The handler collects one data object per location; the iterator is kept for
				// onPostExecute.
				LinkedList<SaxParserLocationImporterData> val = dataHandler.getData();
				locationIterator = val.listIterator();

			} catch (IOException e) {
				// On any failure locationIterator stays null, so no markers are added.
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

			return parsedResult;

		}

		protected void onPostExecute(String result) 
		{
			if (locationIterator == null) {


			}else {

				while (locationIterator.hasNext()) {
					SaxParserLocationImporterData locationImporterData = locationIterator.next();

					String title = locationImporterData.getTitle();
					String snippet = locationImporterData.getSubTitle();
					String linkedURL = locationImporterData.getTargetURL();
					String sLat = locationImporterData.getLatitude();
					String sLon = locationImporterData.getLongitude();

					// A decimal comma becomes a point before parsing, so "59,33" parses as 59.33.
					sLat = sLat.replace(",", ".");
					sLon = sLon.replace(",", ".");
					



					double lat = Double.parseDouble(sLat);
					double lon = Double.parseDouble(sLon);


					// The marker field keeps only the most recently added marker; contentURLMap
					// holds the link for every one of them.
					marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(lat, lon))
					.title(title)
					.snippet(snippet));

					Log.d("Maps", "linkedURL:"+linkedURL+" on marker id "+marker.getId());

					// A missing link is stored as "", so a click hands the link handler an empty
					// string rather than null.
					if (linkedURL != null) {
						contentURLMap.put(marker.getId(), linkedURL);
					}else contentURLMap.put(marker.getId(), "");
				}
			}
		}

	}



}
