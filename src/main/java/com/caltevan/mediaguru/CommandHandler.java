package com.caltevan.mediaguru;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.caltevan.mediaguru.tables.En_Content;
import com.caltevan.mediaguru.tables.En_contentsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Both ApplyCommands and ApplyCommandsStatic overwrite these shared static fields; a pending
 * location listener keeps the array and extra of the call that made it.
 */
public class CommandHandler {

	static Context m_context;
	static String[]  m_data;
	static Object m_extra;
	static LocationManager m_locManager;
	static LocationListener m_locListener;
	// How long a location command waits for its first fix
	static final long FIX_WAIT_MILLIS = 30000;
	
	// Handle commands in string array without disturbing calling thread
	// * {cmd:get_value */<form_field_name>} 
	// * {cmd:get_devicetoken} 
	// * {cmd:get_longitude} 
	// * {cmd:get_latitude} 
	// * {cmd:get_value(npr://subscriptionselector175_0_1/subscription175/label_2_01_text_0)}
	
	public static String[] ApplyCommandsStatic(Context context, String[] data, Object extra) {
		
		m_context = context;
		m_data = data;
		m_extra = extra;
		String sAndroidId = Settings.Secure.getString(m_context.getContentResolver(),  
                Settings.Secure.ANDROID_ID);
		
		for (String s : m_data) 
		{
			String temp = s;
		}
		
		// Group 2 is the key passed to FormCache.GetValue, and the optional group 1 before the
		// first comma is ignored, so "{cmd:get_value(a,p/w/l)}" looks up "p/w/l".
		Pattern regex = Pattern.compile("\\{cmd:get_value\\((?:(.*?),)?(.*?)\\)\\}");
		
		for (int i=0;i<m_data.length;i++)
		{
			
			
			String line = m_data[i];

			// Only the first npr command in a line is resolved here. The key joins parts 0, 1 and
			// 3 (or the last of three) with "_", so "p/f/x/l" gives "p_f_l" and "p/f/l" "p_f_l".
			if (line.indexOf("{cmd:get_value(npr://")!=-1)
			{
				int pos = line.indexOf("{cmd:get_value(npr://");
				String sNprUrl = line.substring(pos);
				pos = sNprUrl.indexOf("(npr://");
				int pos2 = sNprUrl.indexOf(")");
				// The command text runs to the first ")" plus one more character, which is
				// expected to be the closing "}".
				String sCmd = sNprUrl.substring(0,pos2+2);
				sNprUrl = sNprUrl.substring((pos+7), pos2);
				String[] tempArr = sNprUrl.split("/");
				String sPageName = tempArr[0];
				String sFormFieldName = tempArr[1];
				String sLabel = tempArr[Math.min(3, tempArr.length - 1)];
				
				sNprUrl = sPageName + "_" + sFormFieldName + "_" + sLabel;
				
				// look up the stored value in the contents table
				En_contentsManager db = new En_contentsManager(m_context);
				En_Content obj = db.getRow(sNprUrl);
				if (obj!=null)
				{
					String sValue = obj.getBody();
					line = line.replace(sCmd, sValue);
				}
				else
				{
					// A missing row becomes "undefined" here, while ApplyCommands substitutes an
					// empty string.
					line = line.replace(sCmd, "undefined");
				}
				db.close();
			}
		
			line = line.replace("{cmd:get_devicetoken}", sAndroidId);

				Matcher m = regex.matcher(line);
				StringBuffer sb = new StringBuffer(line.length());
				while (m.find()) 
				{
					String text = m.group(2);
					// quoteReplacement keeps any "$" or "\" in the stored value literal.
					m.appendReplacement(sb, Matcher.quoteReplacement(FormCache.getInstance().GetValue(text)));
				}
				m.appendTail(sb);
				m_data[i] = sb.toString();
		}
		
		// The array is modified in place and returned.
		return data;
	}
	
	
	public interface  CallbackInterface 
	{
		public void  CommandFinished(String[] data, Object extra);
	}
	
	public CallbackInterface m_Callback;
	
	// Execute location found commands in another thread and return data using a callback.
	public void ApplyCommands(Context context, String[] data, Object extra)
	{
		
		
		// m_Callback must be set before calling. Without location commands the callback fires
		// before this method returns; otherwise the first location fix triggers it, or the end of
		// the wait for one.
		m_context = context;
		m_data = data;
		m_extra = extra;
		boolean bNeedCommandProcessing = false;
		
		// First, find longitude and latitude commands and start
        // requesting location changes
		
		boolean providerEnabled = true;
		for (String s : m_data) 
		{
		    // Only the first line with a location command starts updates, and one listener then
		    // fills every line.
		    if (s.contains("{cmd:get_latitude}") || s.contains("{cmd:get_longitude}"))
		    {	
		    	bNeedCommandProcessing = true;
		    	
				m_locManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE); 
				m_locListener = new MyLocationListener();
				
				boolean networkEnabled = m_locManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER);

				boolean gpsEnabled = m_locManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
				if(gpsEnabled)
				{
					// A minimum time and distance of 0 take the first fix at once; the listener
					// removes itself after that fix.
					m_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_locListener);
				}
				if (networkEnabled)
				{
					m_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_locListener);
				}
				
				if (!networkEnabled && !gpsEnabled)
				{
					providerEnabled = false;
				}
				else
				{
					new Handler().postDelayed((MyLocationListener) m_locListener, FIX_WAIT_MILLIS);
				}
				break;
		    }
		}
		
		// If position could not be found - remove commands from data and callback to calling object.
		if (!providerEnabled)
		{
			for (int i=0;i<m_data.length;i++)
			{
				m_data[i] = m_data[i].replace("{cmd:get_latitude}", "");
				m_data[i] = m_data[i].replace("{cmd:get_longitude}", "");
			}
			// The callback below comes once the stored and form values are in as well
			bNeedCommandProcessing = false;
		}
		
		
		// Check whether there is any stored data to process
		for (int index=0;index<m_data.length;index++)
		{
			String retString = m_data[index];
			if (retString.indexOf("{cmd:get_value(npr://")!=-1)
			{
				int pos = retString.indexOf("{cmd:get_value(npr://");
				String sNprUrl = retString.substring(pos);
				pos = sNprUrl.indexOf("(npr://");
				int pos2 = sNprUrl.indexOf(")");
				String sCmd = sNprUrl.substring(0,pos2+2);
				sNprUrl = sNprUrl.substring((pos+7), pos2);
				String[] tempArr = sNprUrl.split("/");
				String sPageName = tempArr[0];
				String sFormFieldName = tempArr[1];
				String sLabel = tempArr[Math.min(3, tempArr.length - 1)];
				
				sNprUrl = sPageName + "_" + sFormFieldName + "_" + sLabel;
				
				// look up the stored value in the contents table
				En_contentsManager db = new En_contentsManager(m_context);
				En_Content obj = db.getRow(sNprUrl);
				if (obj!=null)
				{
					String sValue = obj.getBody();
					retString = retString.replace(sCmd, sValue);
				}
				else
				{
					// A missing row becomes an empty string here.
					retString = retString.replace(sCmd, "");
				}
				db.close();
				
				
				m_data[index] = retString;
			}
		}
		
		
		
		Pattern regex = Pattern.compile("\\{cmd:get_value\\((?:(.*?),)?(.*?)\\)\\}");



		// Resolve form cache values
		for(int i=0; i<m_data.length; i++)
		{
      String lineData = m_data[i];
			Matcher m = regex.matcher(lineData);
			StringBuffer sb = new StringBuffer(lineData.length());
			while (m.find()) 
			{
				String text = m.group(2);
				m.appendReplacement(sb, Matcher.quoteReplacement(FormCache.getInstance().GetValue(text)));
			}
			m.appendTail(sb);
			m_data[i] = sb.toString();
		}
		
		// When location commands are pending, MyLocationListener makes the callback instead.
		if (!bNeedCommandProcessing)
		{
			m_Callback.CommandFinished(data,m_extra);
		}
		
	}

	/**
	 * The first fix from either provider ends this listener's updates and makes exactly one
	 * callback, with the lines and extra of the call that made it. Without a fix in
	 * FIX_WAIT_MILLIS, the location commands are left empty, as when no provider is on.
	 */
	private class MyLocationListener implements LocationListener, Runnable
	{
		final String[] data = m_data;
		final Object extra = m_extra;
		boolean done = false;

		@Override
		public void run()
		{
			if (done)
				return;
			done = true;
			m_locManager.removeUpdates(this);
			for (int i=0;i<data.length;i++)
				data[i] = data[i].replace("{cmd:get_latitude}", "").replace("{cmd:get_longitude}", "");
			m_Callback.CommandFinished(data,extra);
		}

		@Override
		public void onLocationChanged(Location loc) 
		{
			if (done)
				return;
			done = true;
		    // remove the updates and then process data
			m_locManager.removeUpdates(this);
			for (int i=0;i<data.length;i++)
		    {
		    	String str = data[i];
		    	if (str.contains("{cmd:get_longitude}") || str.contains("{cmd:get_latitude}"))
	    		{
		    		// ""+double gives Java's default decimal text, for example "59.33".
		    		str = str.replace("{cmd:get_longitude}", ""+loc.getLongitude());
		    		str = str.replace("{cmd:get_latitude}", ""+loc.getLatitude());
		    		data[i] = str;
		    	}
		    }
		    m_Callback.CommandFinished(data,extra);
	        
			
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{

		}
		
	}
	
}
