package com.caltevan.mediaguru;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data between activities.
 */
public final class CommonUtilities {

	 // Google project id
		final static String SENDER_ID = "YOUR_GCM_SENDER_ID";
 
  final static String SERVER_URL = "http://push.example:8080/device_push/upload_device_id.php";
  
  
    /**
     * Tag used on log messages.
     */
	
    final static String TAG = "MediaGuru GCM";
 
    /**
     * A receiver must register this exact action string to get displayMessage broadcasts.
     */
    final static String DISPLAY_MESSAGE_ACTION =
            "com.caltevan.mediaguru.DISPLAY_MESSAGE";
    final static String EXTRA_MESSAGE = "message";
    
    
    /**
     * Notifies UI to display a message.
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // The message travels under EXTRA_MESSAGE to every receiver registered for this action.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
