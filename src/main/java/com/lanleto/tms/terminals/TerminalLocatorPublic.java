/*
 * Lets the user search public terminals near the current location or near a zip code, then shows
 * the results in a list screen. onCreate reads the result cap from preferences, inflates the
 * layout and wires the buttons. Each search sets methodName before building a Task, since Task
 * passes it to its base constructor, and a non-null DataSet is handed to the list through Global.
 * The locator listens only between onResume and onPause, and onPause also cancels a running
 * search.
 */
package com.lanleto.tms.terminals;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSLocator;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataSet;

import java.util.HashMap;
import java.util.Map;

public class TerminalLocatorPublic extends TMSActivity {
	/**
	 * Maximum number of results sent with each search; static, so it is shared by all instances
	 * and reset in every onCreate.
	 */
	private static int resultSize;
	private Global global;
	private String methodName;
	private Task mTask;
	TMSLocator locator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalLocatorPublic.class);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);		  
		// Stored as a string preference with "25" as default; a value that fails to parse, such as
		// "abc", also falls back to 25.
		String s = sp.getString("pref_results_load","25");
		try{
		  resultSize = Integer.parseInt(s);
		}catch(Exception e){
		  resultSize = 25;
		}

		setContentView(R.layout.terminal_locator_public);
		SetupListeners();

		locator = new TMSLocator(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonState(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTask != null) {
			if (mTask.getStatus() == Task.Status.RUNNING) {
				mTask.cancel(true);
			}
		}
		locator.StopListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		locator.StartListener();
	}

	private void callTerminalsLocatedList() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(TerminalLocatorPublic.this,
				TerminalLocatorPublicList.class);
		startActivity(intent);
	}

	private void SetupListeners() {
		Button use_location = (Button) findViewById(R.id.use_location);
		use_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TMSLocator.Coordinates coord = locator.getCurrentLocation();
				// A null fix or a coordinate of exactly 0 is treated as not yet available, and no
				// request is sent.
				if (coord != null && coord.getLatitude() != 0
						&& coord.getLongitude() != 0) {
					GetTerminalUsingMyLocation(coord);
				} else {
					Toast.makeText(
							TerminalLocatorPublic.this,
							"My Location is not available yet. Try again.",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button use_zipcode = (Button) findViewById(R.id.use_zipcode);
		use_zipcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetTerminalUsingZipCode();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void GetTerminalUsingMyLocation(final TMSLocator.Coordinates coord) {
		methodName = "GetTerminalsByLocationPublic";
		Map<String, Object> args = new HashMap<String, Object>();

		// Location search sends an empty zip code, the current coordinates and useZipCode false;
		// range and result cap match the zip search.
		args.put("zipCode", "");
		args.put("latitude", coord.getLatitude());
		args.put("longitude", coord.getLongitude());
		args.put("rangeInMiles", 8);
		args.put("maxNumOfResults", resultSize);
		args.put("useZipCode", false);

		mTask = new Task();
		mTask.execute(args);
	}

	private void GetTerminalUsingZipCode() {
		methodName = "GetTerminalsByLocationPublic";
		Map<String, Object> args = new HashMap<String, Object>();

		EditText et = (EditText) findViewById(R.id.zipcode);
		String zipCode = et.getText().toString().trim();

		if (TextUtils.isEmpty(zipCode)) {
			// Abort
			Toast.makeText(this, "Provide a valid zip code.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Zip search sends coordinates of 0 with useZipCode true; only an empty zip code is
		// rejected above.
		args.put("zipCode", zipCode);
		args.put("latitude", 0);
		args.put("longitude", 0);
		args.put("rangeInMiles", 8);
		args.put("maxNumOfResults", resultSize);
		args.put("useZipCode", true);

		mTask = new Task();
		mTask.execute(args);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private class Task extends AsyncDataSetRequest {

		public Task() {
			// Reads methodName when constructed, so both search methods assign it first.
			super(TerminalLocatorPublic.this, methodName);
		}

		protected void onPreExecute() {
			showDialog(1000);
		}

		protected void onCancelled() {
			removeDialog(1000);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DataSet data) {
			// Dialog 1000 shown in onPreExecute is removed here and in onCancelled.
			removeDialog(1000);
			// A null DataSet gets one message covering both no results and a timeout; only a
			// non-null one opens the list.
			if (data != null) {
				global.setObjectHolder(data);
				callTerminalsLocatedList();
			} else {
				Toast.makeText(
						TerminalLocatorPublic.this,
						"No terminals located for this location or request timed out.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
