/*
 * Activity for a map widget with live location: the constructor calls onCreate itself, registers
 * one listener for both GPS and network location updates, and adds a marker at a fixed coordinate
 * when a map object is set. The listener hands each new location to updateMapWithCoordinates, and
 * its provider callbacks do nothing. SetSetupWidgetInterface stores a setup interface in a static
 * field shared by all instances.
 */
package com.caltevan.mediaguru;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.caltevan.mediaguru.SAX.SaxParserConfigData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class WidgetMap2 extends Activity
{
	private GoogleMap mMap;

	private static final String TAG = "WidgetMap2";
	/**
	 * Static, so the last interface set is seen by every instance.
	 */
	public static SetupWidgetInterface swi;

	public static void SetSetupWidgetInterface(SetupWidgetInterface sw) {
		swi = sw;
	}

	LocationManager mlocManager;
	LocationListener mlocListener;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
        
	}
	
	public WidgetMap2(Context context, SaxParserConfigData.Page.Widget conf, GoogleMapOptions googleMapOptions, SetupWidgetInterface callBack) 
	{
		onCreate(null);
		
        Log.d(TAG, "Creating map!");
        
        //Initialization of the objects used for location listening
        mlocManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        
        // Register the listener with the Location Manager to receive location updates
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
        
        if(mMap != null)
        	mMap.addMarker(new MarkerOptions().position(new LatLng(57.716540, 12.935250)));
        
        if(mMap != null)
        {
        	Log.d(TAG, "Creating map! not null");
        }
        else
        {
        	Log.d(TAG, "Creating map! NULL!");
        }
		
	}
	
	/************* Definition of the location listener ************/
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            updateMapWithCoordinates(loc);
        }

        /************* Updates the location by the given argument ************/
        private void updateMapWithCoordinates(Location loc) {
        }

        @Override
        public void onProviderDisabled(String provider) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        
    }
}
