/*
 * Shows a login form whose username, four-character password and host are turned into the URL of a
 * configuration XML. That URL is handed to the application object before ActivityMediaGuru is
 * started. onCreate first checks connectivity; without a connection it only shows an alert and
 * sets no layout. If the default preferences hold appmode "burn", the stored burnedxml URL is used
 * and ActivityMediaGuru is started at once, and the form is still built afterwards. The form is
 * prefilled from the "user_data" preferences, which the Login click rewrites each time.
 */
package com.caltevan.mediaguru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import se.lindab.taksystem2.R;

public class ActivityTestFlight extends Activity {

	Context context;

	SQLiteDatabase db;
	Cursor cursor;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	ConnectionDetector cd;
	AlertDialogManager alert = new AlertDialogManager();

	static final String tag = "ActivityTestFlight";

	String user, pass, host;

	EditText Username;
	EditText Password;
	EditText Hostname;
	TextView Login;

	/**
	 * Default URL, replaced in burn mode and on every Login click before it is handed on.
	 */
	String Grund = "http://flight.example/html/BrandApp/TestFlight/";

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(tag,"Configuration changed!");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Log.d(tag,"ActivityTestFlight.onSaveInstanceState");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cd = new ConnectionDetector(getApplicationContext());

		// Check if Internet present
		if (!cd.isConnectingToInternet()) {
			// Internet Connection is not present
			alert.showAlertDialog(ActivityTestFlight.this, "Internet Connection Error", "Please connect to working Internet connection", false);
		} else {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityTestFlight.this);
			String appmode = prefs.getString("appmode", null);
			String burnedxml = prefs.getString("burnedxml", null);

			
			Log.d("TAG","bolan"+appmode);
			if (appmode != null && appmode.equals("burn")) {
				Grund = burnedxml;
				((ApplicationMediaGuru) getApplicationContext()).setXmlFileName(Grund);
				
				Intent myIntent = new Intent(ActivityTestFlight.this, ActivityMediaGuru.class);
				ActivityTestFlight.this.startActivity(myIntent);

			}
			
			// The layout is still set after the burn-mode start, so this activity stays beneath
			// ActivityMediaGuru in the back stack.
			setContentView(R.layout.testflight);

			Username = (EditText) findViewById(R.id.Username);
			Password = (EditText) findViewById(R.id.Password);
			Hostname = (EditText) findViewById(R.id.Hostname);
			Login = (TextView) findViewById(R.id.Login);
			Username.getBackground().setAlpha(255);
			Username.setBackgroundResource(android.R.drawable.editbox_background);
			Password.setBackgroundResource(android.R.drawable.editbox_background);
			Hostname.setBackgroundResource(android.R.drawable.editbox_background);

			// Mode 0 is MODE_PRIVATE; these same preferences are written back in ButtonHandler.
			settings = getSharedPreferences("user_data", 0);

			Username.setText(settings.getString("username", ""));
			Password.setText(settings.getString("password", ""));
			Hostname.setText(settings.getString("hostname", ""));
		}

	}

	/**
	 * Click handler; only the Login view id does anything, and any other id falls through the
	 * switch unchanged.
	 */
	public void ButtonHandler(View view) {

		switch (view.getId()) {

		case R.id.Login:

			String UserLength = this.Username.getText().toString();
			String PassLength = this.Password.getText().toString();
			String HostLength = this.Hostname.getText().toString();

			String del1 = "00";
			String del2 = "00";

			user = UserLength;
			pass = PassLength;
			host = HostLength;
			// Only a password of exactly four characters is split, e.g. "1234" gives del1 "12" and
			// del2 "34"; any other length keeps "00" and "00".
			if (pass.length() == 4) {
				del1 = pass.substring(0, 2);
				del2 = pass.substring(2, 4);
			}

			if (TextUtils.isEmpty(HostLength)) {
				host = "media.example";
			}
			if (TextUtils.isEmpty(UserLength) && TextUtils.isEmpty(PassLength)) {
				Grund = "http://media.example/html/BrandApp/TestFlight/id00app00.xml";
			} else
				Grund = "http://" + host + "/html/BrandApp/TestFlight/" + user + "_id" + del1 + "app" + del2 + ".xml";

			((ApplicationMediaGuru) getApplicationContext()).setXmlFileName(Grund);

			// The substituted default host is what gets saved, so the next launch shows it in the
			// Hostname field; commit writes synchronously before the next activity starts.
			editor = settings.edit();
			editor.putString("hostname", host);
			editor.putString("password", pass);
			editor.putString("username", user);
			editor.commit();

			Intent myIntent = new Intent(this, ActivityMediaGuru.class);
			this.startActivity(myIntent);

			break;

		}

	}

}
