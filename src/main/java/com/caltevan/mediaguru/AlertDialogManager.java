package com.caltevan.mediaguru;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message with an OK button; a status picks the info (true) or alert (false) icon.
 */
public class AlertDialogManager {

	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (status != null)
			builder.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
