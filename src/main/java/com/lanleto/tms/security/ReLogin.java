/*
 * Shows a non-cancelable "session lost" alert whose OK button opens Login with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this activity. A static showingMessage flag is shared by
 * all instances, so while one alert is up, later instances show none and drop new intents. The
 * flag is cleared on OK and in onDestroy.
 */
package com.lanleto.tms.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;

public class ReLogin extends TMSActivity {

	private Global global;
	/**
	 * Static so every ReLogin instance sees whether an alert is already up.
	 */
	private static boolean showingMessage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		global = (Global)this.getApplication();
		currentClass = global.setCurrentClass(ReLogin.class);		
		super.onCreate(savedInstanceState);
	}	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Another instance already shows the alert, so this one shows nothing.
		if ( showingMessage ) {
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.lost_session)
		.setCancelable(false)
		.setIcon(R.drawable.alert_dialog_icon)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Intent i = new Intent().
						setClass(ReLogin.this, Login.class).
						setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				showingMessage = false;
				startActivity(i);
				ReLogin.this.finish();
			}
		});
		
		AlertDialog dialog = alert.create();
		dialog.show();
		
		// Set only after show() returns.
		showingMessage = true;

	}
	
	@Override
	protected void onDestroy() {
		// Clearing here keeps a destroyed alert from blocking every later session-lost message.
		showingMessage = false;
		super.onDestroy();
	}

	// Ignore new intents while the session-lost alert is showing
	@Override
	protected void onNewIntent(Intent intent) {
		if ( showingMessage ) {
			return;
		}
		super.onNewIntent(intent);
		
	}
		
}
