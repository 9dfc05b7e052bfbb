/*
 * Shows a terminal's master key details (serial numbers, check digit, bound date) and offers key
 * binding, a link to the terminal overview, refresh, and add-to-favorites. getTerminal reads the
 * intent's extras into TerminalDataStore and starts TerminalTask. Its onPostExecute sets the
 * layout, caches the DataSet in the store, and calls loadTerminalData to fill the views and build
 * keyInfo. The store is returned from onRetainNonConfigurationInstance, so after a configuration
 * change the screen is redrawn from the cached DataSet without a new request. A running task is
 * cancelled on pause and restarted on resume, and a successful bind result also triggers a
 * refetch.
 */
package com.lanleto.tms.terminals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSCurrentKeyInfo;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.util.Request;

import java.util.HashMap;
import java.util.Map;

public class TerminalMasterKeys extends TMSActivity implements View.OnClickListener {
	/**
	 * Request code checked in onActivityResult to tell that the bind screen has returned.
	 */
	private final int BIND_KEYS = 1;
	private Global global;
	/**
	 * Built from the last loaded MasterKeyInfo row, or null when there was none. onClick uses it
	 * for the POS check and the serial extras.
	 */
	private TMSCurrentKeyInfo keyInfo = null;
	private TerminalTask mTask;
	private TerminalDataStore store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Object retained;
		super.onCreate(savedInstanceState);

		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalMasterKeys.class);

		retained = getLastNonConfigurationInstance();
		// Created before the branch so the favorite menu item works on both fresh and restored
		// starts.
		FavManager = new TMSFavoritesManager(this);

		// A retained store that has no DataSet yet, such as one saved mid-fetch, is dropped and a
		// new fetch starts. That path sets the layout only in onPostExecute.
		if (retained == null || ((TerminalDataStore) retained).getTerminal() == null) {
			store = new TerminalDataStore();
			getTerminal(getIntent());
		} else {
			store = (TerminalDataStore) retained;
			setContentView(R.layout.terminal_master_keys);
			loadTerminalData(store.getTerminal());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass result is ignored; only the store is carried over.
		super.onRetainNonConfigurationInstance();
		return store;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh reuses the current store, so a location captured earlier stays in place.
			getTerminal(getIntent());
			return true;
		case R.id.menu_favorite:
			HashMap<String, Object> params;
			String name = "";

			// Example: location "Lobby" and ID "T100" give the name "Lobby - T100". A null or
			// empty location gives just "T100".
			if (TextUtils.isEmpty(store.terminalLocation))
				name = store.terminalID;
			else
				name = store.terminalLocation + " - " + store.terminalID;

			params = new HashMap<String, Object>();
			params.put("terminalid", store.terminalID);
			params.put("location", store.terminalLocation);

			FavManager.addFavorite(name, TMSFavoritesManager.FAVORITE_CURRENT_KEY, params);

			return true;

		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed because refresh, resume and the bind result all reread getIntent().
		setIntent(intent);

		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(action)) {
			// A fresh store clears the previous terminal's location and institution before the new
			// one loads.
			store = new TerminalDataStore();
			getTerminal(intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a running task is cancelled. onResume then sees isCancelled() and fetches again.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mTask != null && mTask.isCancelled()) {
			getTerminal(getIntent());
		}
	}

	@Override
	public void onClick(View v) {
		final Intent startIntent;

		// When the loaded key info has deviceTypeID "2", binding is refused with the POS dialog
		// and no screen is opened.
		if (v.getId() == R.id.bind_keys) {
			/* Check for Terminal ID restrictions here */
			if (keyInfo != null && (keyInfo.deviceTypeID != null)
					&& (keyInfo.deviceTypeID.equals("2"))) {
				new AlertDialog.Builder(this)
						.setTitle("POS Terminal")
						.setMessage(
								"Key binding disabled for POS defined terminals")
						.setCancelable(false)
						.setIcon(R.drawable.alert_dialog_icon)
						.setPositiveButton("Ok", null).create().show();

				return;
			}
			// Serial, check digit and date extras are added only when key info was loaded.
			// Otherwise TerminalBindKeys gets the ID, the location and the institution, which is
			// "0" when no key table came back.
			startIntent = new Intent();
			startIntent.setClass(this, TerminalBindKeys.class);
			startIntent.putExtra("TerminalId", store.terminalID);
			startIntent.putExtra("Location", store.terminalLocation);
			startIntent.putExtra("Institution", store.getInstitution());
			startIntent.putExtra("FromMasterKeys", true);
			if (keyInfo != null) {
				startIntent.putExtra("serial1", keyInfo.serial1);
				startIntent.putExtra("serial2", keyInfo.serial2);
				startIntent.putExtra("checkdigit", keyInfo.atmCheckDigit);
				startIntent.putExtra("datebound", keyInfo.dateBound);
			}
			startActivityForResult(startIntent, BIND_KEYS);
			return;
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the bind request refetches, so the screen shows the newly bound
		// keys.
		if (resultCode == RESULT_OK && requestCode == BIND_KEYS)
			getTerminal(getIntent());
	}

	/*
	 * ===========================================================================
	 * Read intent and execute terminal stats 1. Get Intent terminal ID and
	 * location 2. Execute Async task to get data
	 * ====================================================================
	 * =========
	 */
	private void getTerminal(final Intent intent) {
		Map<String, String> param;
		// Without a TerminalId extra the activity finishes and nothing is fetched.
		store.terminalID = intent.getStringExtra("TerminalId");
		if (store.terminalID == null) {
			finish();
			return;
		}
		String tmpLoc = intent.getStringExtra("Location");
		// A Location extra, even an empty one, makes isIdLocation() true, so the header shows
		// "T100 - Lobby" instead of the row's TerminalID.
		if (tmpLoc != null) {
			store.terminalLocation = tmpLoc;
			store.setTerminalIdLocation(store.terminalID + " - " + tmpLoc);
		}
		param = new HashMap<String, String>();
		param.put("terminalID", store.terminalID);
		// Each call starts a new task and replaces the mTask reference; an earlier task is not
		// cancelled here.
		mTask = new TerminalTask();
		mTask.execute(param);
	}

	/*
	 * ===========================================================================
	 * Display the master key information on the terminal screen
	 * =======================
	 * ====================================================
	 */
	private void loadTerminalData(final DataSet data) {

		DataTable masterKeyInfo = null;
		if (data != null) {
			// If several tables are named MasterKeyInfo, the last one is used, and only its first
			// row is read.
			for (DataTable dt : data.getTables()) {
				if (dt.getTableName().equals("MasterKeyInfo")) {
					masterKeyInfo = dt;
				}
			}
		}
		TextView terminalIdView = (TextView) findViewById(R.id.terminal_id);
		if (masterKeyInfo != null) {
			DataRow dr = masterKeyInfo.getRow(0);
			// See if we need to include the LocationName in the termid
			// field
			if (store.isIdLocation())
				terminalIdView.setText(store.getTerminalIdLocation());
			else {
				terminalIdView.setText(dr.getValue("TerminalID"));
			}

			String s1 = dr.getValue("SerialNumber1");
			String s2 = dr.getValue("SerialNumber2");
			String cd = dr.getValue("CheckDigit");
			// The check digit is trimmed only when it is non-empty, so null stays null and falls
			// through to "N/A" below.
			if (!TextUtils.isEmpty(cd))
				cd = cd.trim();

			TextView serial1 = (TextView) findViewById(R.id.serial_1);
			if (s1 != null)
				serial1.setText(s1);
			else
				serial1.setText("N/A");

			TextView serial2 = (TextView) findViewById(R.id.serial_2);
			if (s2 != null)
				serial2.setText(s2);
			else
				serial2.setText("N/A");

			TextView checksum = (TextView) findViewById(R.id.checksum);
			if (cd != null)
				checksum.setText(cd.trim());
			else
				checksum.setText("N/A");

			TextView bounddate = (TextView) findViewById(R.id.bound_date);
			// The bound date is set only when serial 1 exists; otherwise the layout's default text
			// remains.
			if (s1 != null)
				bounddate.setText(dr.getValue("Date1AssignedString"));
			// The bind listener is attached in both branches, so the button works even when no key
			// data came back.
			Button bindButton = (Button) findViewById(R.id.bind_keys);
			bindButton.setOnClickListener(this);

			// Save the institution number for future recall
			store.setInstitution(dr.getValue("InstNbr"));

			// Save info to the object keyInfo
			try {
				keyInfo = new TMSCurrentKeyInfo();
				keyInfo.serial1 = s1;
				keyInfo.serial2 = s2;
				if (cd != null)
					keyInfo.atmCheckDigit = cd.trim();
				else
					keyInfo.atmCheckDigit = "";
				keyInfo.dateBound = dr.getValue("Date1AssignedString");
				keyInfo.deviceTypeID = dr.getValue("DeviceTypeID");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// With no key table, the header shows the raw ID and keyInfo is cleared, so the bind
			// intent carries no serial extras.
			terminalIdView.setText(store.terminalID);
			keyInfo = null;

			Button bindButton = (Button) findViewById(R.id.bind_keys);
			bindButton.setOnClickListener(this);
			// Save the institution number for future recall
			store.setInstitution("0");

		}

		// Tapping the ID opens TerminalOverview with FLAG_ACTIVITY_CLEAR_TOP, which closes
		// activities above an existing TerminalOverview in the task.
		terminalIdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(TerminalMasterKeys.this,
						TerminalOverview.class);
				intent.putExtra("TerminalId", store.terminalID);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
	}

	/*
	 * ===========================================================================
	 * AsyncTask operations to retrieve the terminal master key data
	 * =
	 * ================================================================
	 * ===========================
	 */
	private class TerminalTask extends AsyncDataSetRequest {
		public TerminalTask() {
			super(TerminalMasterKeys.this, "GetMasterKeyData");
		}

		@Override
		protected void onPreExecute() {
			// Dialog 1000 stays up for the whole request; both onCancelled and onPostExecute
			// remove it.
			showDialog(1000);
		}

		@Override
		protected void onCancelled() {
			removeDialog(1000);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final DataSet result) {
			removeDialog(1000);
			// On a null result, the listener given to the confirmation finishes the activity when
			// its button is pressed.
			if (result == null) {
				Request.confirmation(TerminalMasterKeys.this,
						"No Key Information",
						"Could not retrieve Master Key Information for this terminal. Try again.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								finish();
							}
						});
			} else {
				// The layout must be set before loadTerminalData, whose findViewById lookups need
				// these views.
				setContentView(R.layout.terminal_master_keys);
				// Caching the result is what lets onCreate redraw after a configuration change
				// without refetching.
				store.setTerminal(result);
				loadTerminalData(result);
			}
		}
	}

	/*
	 * ===========================================================================
	 * Data storage for this activity, retained across configuration changes
	 * ================================
	 * ===========================================
	 */
	private class TerminalDataStore {

		/**
		 * Non-null only when the intent carried a Location extra; it holds the "ID - Location"
		 * header text.
		 */
		protected String terminalIdLocation = null;
		protected DataSet terminalStats;
		protected String institution = null;

		String terminalID = null;
		String terminalLocation = null;

		public void setTerminalIdLocation(final String value) {
			terminalIdLocation = value;
		}

		public boolean isIdLocation() {
			// True once any location string has been set, even an empty one.
			return terminalIdLocation == null ? false : true;
		}

		public void setInstitution(final String data) {
			institution = data;
		}

		public String getInstitution() {
			return institution;
		}

		public String getTerminalIdLocation() {
			return terminalIdLocation;
		}

		public void setTerminal(final DataSet data) {
			terminalStats = data;
		}

		public DataSet getTerminal() {
			return terminalStats;
		}

	}

}
