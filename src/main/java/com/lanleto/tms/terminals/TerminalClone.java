/*
 * Loads the clone data for one terminal, shows it on a form, and sends a request to clone that
 * terminal with the chosen vault cash account, make/model, device type and copy switches. onCreate
 * either reuses a DataStore kept across a configuration change or reads the launching intent,
 * which can reopen search or name a terminal. getCloneData works out the terminal ID and runs the
 * GetCloneTerminalData request through TerminalTask, whose result feeds loadCloneData to fill the
 * spinners and attach click handlers. Save sends CloneTerminalWithDeviceType, and on success the
 * new terminal ID goes back to the caller. The running task is cancelled on pause and the load is
 * rerun on resume if it never finished.
 */
package com.lanleto.tms.terminals;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSSpinnerData;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.util.Request;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Clone an existing {@link com.lanleto.tms.terminals.TerminalOverview}
 */
public class TerminalClone extends TMSActivity {

	/* constants */
	private static final int CLONING_TERMINAL = 1;

	/* program globals */
	private String queryString = "";
	private String queryAction;
	private Intent queryIntent;
	private DataStore store;
	private Global global;
	private SearchManager sm;

	private TerminalTask mTask;

	/**
	 * Runs one named server request in the background and drives the matching progress dialog and
	 * result handling; state is fixed in the constructor so the pre-, cancel- and post-execute
	 * steps all take the same branch.
	 */
	private class TerminalTask extends AsyncDataSetRequest {

		private int state;

		public TerminalTask(String methodName) {
			super(TerminalClone.this, methodName);
			// The state is 1 for the initial data load and 2 for any other method name, which here
			// means the clone request.
			if (getMethodName().equals("GetCloneTerminalData"))
				state = 1;
			else
				state = 2;
		}

		@Override
		protected void onPreExecute() {
			// Load requests show dialog 1000, and clone requests show the CLONING_TERMINAL
			// progress dialog; the same ID is removed in onCancelled and onPostExecute.
			switch (state) {
			case 1:
				showDialog(1000);
				break;
			case 2:
				showDialog(CLONING_TERMINAL);
				break;
			}
		}

		@Override
		protected void onCancelled() {
			switch (state) {
			case 1:
				removeDialog(1000);
				break;
			case 2:
				removeDialog(CLONING_TERMINAL);
				break;
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DataSet result) {
			switch (state) {
			case 1:
				removeDialog(1000);
				break;
			case 2:
				removeDialog(CLONING_TERMINAL);
				break;
			}
			// With a null load result the user gets a toast and the search box again, so another
			// terminal can be picked.
			if (state == 1) {
				if (result == null) {
					Toast.makeText(TerminalClone.this, "No data available.", Toast.LENGTH_LONG).show();
					onSearchRequested();
				} else {
					// The layout must be set before loadCloneData, because that method looks up
					// every view by ID.
					setContentView(R.layout.terminal_clone);
					/* process the data */
					TerminalClone.this.store.cloneDS = result;
					loadCloneData();
				}

			} else {
				if (result == null) {
					Toast.makeText(TerminalClone.this, getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG)
							.show();
				} else {

					// Only the first row of the first table is read; Boolean.parseBoolean gives
					// true only for "true" in any case, so a missing or other value counts as
					// failure.
					DataRow row = result.getTable(0).getRow(0);
					/* check if the info save sp return true or false value */
					if (Boolean.parseBoolean(row.get("isSuccess"))) {
						// On success the errorMsg column carries the new terminal ID rather than
						// an error text.
						store.newTerminalID = row.get("errorMsg").trim();
						/* confirm the clone result */
						Request.confirmation(TerminalClone.this, getString(R.string.terminal_clone), store.terminalID
								+ " " + getString(R.string.terminal_cloned_as) + " " + store.newTerminalID,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										Intent intent = new Intent();
										intent.putExtra("TerminalId", store.newTerminalID);
										// The caller receives RESULT_OK with the new ID under the
										// "TerminalId" extra.
										setResult(Activity.RESULT_OK, intent);
										finish();
									}
								});
					} else {
						// On failure errorMsg holds the message shown to the user, and the
						// activity stays open.
						String errorMessage = row.get("errorMsg");
						/* notify with error message */
						Request.notification(TerminalClone.this, "Error", errorMessage);
					}
				}
			}

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = (Global) getApplication();

		currentClass = global.setCurrentClass(TerminalClone.class);

		sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Cancelling search closes the activity with RESULT_CANCELED only while no terminal has
		// been chosen; any exception while checking also closes it.
		sm.setOnCancelListener(new SearchManager.OnCancelListener() {

			@Override
			public void onCancel() {
				try {
					if (store.terminalID == null || store.terminalID.length() == 0) {
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				} catch (Exception e) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}

		});

		// Holds the DataStore returned from onRetainNonConfigurationInstance, or null on a fresh
		// start.
		final Object data = getLastNonConfigurationInstance();

		// A retained store is reused only if its DataSet was already loaded; otherwise a new store
		// is made and the intent is handled again, which starts the load over.
		if (data == null || ((DataStore) data).cloneDS == null) {
			store = new DataStore();
			/* if this Activity is called by TerminalSearch with a Query */
			handleSearchQuery();

		} else {
			store = (DataStore) data;
			setContentView(R.layout.terminal_clone);
			loadCloneData();
		}

	}

	/**
	 * do operation based on the Query by SearchManager
	 */
	private void handleSearchQuery() {
		/* gets the Intent with this Activity class */
		queryIntent = getIntent();
		/* get the query Action */
		queryAction = queryIntent.getAction();
		/*
		 * if the intent action is for search ex. @see TerminalSearch
		 * SearchManager call
		 */
		if (Intent.ACTION_SEARCH.equals(queryAction))
			onSearchRequested();
		else if (Intent.ACTION_VIEW.equals(queryAction))
			/* send browse action */
			getCloneData(queryIntent);
	}

	/**
	 * restart the search with the pending query string, if any
	 */
	@Override
	public boolean onSearchRequested() {
		// A pending query is put back into the search box once and then cleared, so the next call
		// falls through to the default search.
		if (!TextUtils.isEmpty(queryString)) {
			startSearch(queryString, false, null, false);
			queryString = "";
			return true;
		}
		return super.onSearchRequested();
	}

	/**
	 * express the parse operation of the query by SearchManager. Searching
	 * based on selected query item
	 * 
	 * @param queryIntent
	 */
	private void getCloneData(Intent queryIntent) {
		// Terminal ID and location come from the data URI's last path segment when the intent has
		// a URI.
		try {
			/*
			 * get only the terminal ID part of the suggested_intent_data item
			 * without the Location
			 */
			Uri data = queryIntent.getData();
			if (data != null) {
				store.terminalID = data.getLastPathSegment();
				if (store.terminalID.length() > 8) {
					// For a segment longer than 8 characters, the location starts at index 11 and
					// the ID is the first 8 characters. For example, "12345678 - Main St" gives
					// location "Main St" and ID "12345678". A segment of 9 or 10 characters gives
					// an empty location, because Math.min keeps the start within the length.
					store.terminalLocation = store.terminalID.substring(Math.min(11, store.terminalID.length()), store.terminalID.length());
					store.terminalID = store.terminalID.substring(0, 8).trim();
				}
			}
		} catch (Throwable th) {
			throw th;
		}
		// With no ID from the URI, the ID, location and make are read from the intent extras
		// instead.
		if (store.terminalID == null || store.terminalID.length() == 0) {
			/*
			 * get the item value in queryIntent that designated by the "TermnalId"
			 * key. Critical
			 */
			try {
				store.terminalID = queryIntent.getStringExtra("TerminalId");
				/* get the terminal location string from Intent */
				store.terminalLocation = queryIntent.getStringExtra("Location");
				/* get the terminal make and model from Intent */
				store.terminalMake = queryIntent.getStringExtra("Make");
			} catch (Throwable th) {
				/* if terminalId is empty */
				if (store.terminalID == null || store.terminalID.length() == 0) {
					/* assign the current query to queryString */
					queryString = queryIntent.getStringExtra("QueryLocation");
					// Without a terminal ID the QueryLocation extra becomes the pending search
					// text and the search box opens; no request is sent.
					onSearchRequested();
					return;
				}
				throw th;
			}
			/* if terminal id still empty request search */
			if (store.terminalID == null || store.terminalID.length() == 0) {
				/* assign the current query to queryString */
				queryString = queryIntent.getStringExtra("QueryLocation");
				/* if terminal is not specified call search */
				onSearchRequested();
				return;
			}

		}

		/* prepare arguments */
		HashMap<String, Object> args = new HashMap<String, Object>();
		// The load request needs the terminal ID and the current user's ID from the application
		// object.
		args.put("terminalID", store.terminalID);
		args.put("userID", global.getUserID());

		executeTask("GetCloneTerminalData", args);

	}

	/**
	 * wrapper to execute the asynchronous request task
	 * 
	 * @param methodName
	 * @param args
	 */
	private void executeTask(String methodName, HashMap<String, Object> args) {
		/* the AsyncTask class that perform the request */
		mTask = new TerminalTask(methodName);
		// Each call replaces mTask, so onPause and onResume only look at the latest request.
		mTask.execute(args);
	}

	/**
	 * remove the fav and refresh button on search result
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The refresh and favorite items are removed from the menu on every prepare.
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_favorite);

		return true;
	}

	/**
	 * clone the terminal based on the argument supplied to the querystring
	 * triggered by save button
	 * 
	 * @throws ParseException
	 */
	private void cloneTask() throws ParseException {

		String vaultAccID = "";
		String makeModel = "";
		String terminalDeviceType = "";

		// The vault spinner's selected item is the TMSSpinnerData built in loadCloneData, whose id
		// is the AccountID column.
		final TMSSpinnerData vault = (TMSSpinnerData) ((Spinner) findViewById(R.id.vault_account_name))
				.getSelectedItem();

		// Cloning stops with a toast when no vault account is selected or the selected one has no
		// ID.
		if (vault == null || vault.id == null) {
			Toast.makeText(TerminalClone.this, "No Vault Cash account available.", Toast.LENGTH_LONG).show();
			return;

		} else
			vaultAccID = vault.id;

		final TMSSpinnerData make = (TMSSpinnerData) ((Spinner) findViewById(R.id.make_model)).getSelectedItem();

		// The make/model ID and device type ID are the ids of the selected spinner items; the
		// device type is "1" or "2".
		makeModel = make.id;

		final TMSSpinnerData device = (TMSSpinnerData) ((Spinner) findViewById(R.id.device_type)).getSelectedItem();

		terminalDeviceType = device.id;

		final boolean cpyAddress = ((Switch) findViewById(R.id.copyAddressSwitch)).isChecked();
		final boolean cpyAlertSettings = ((Switch) findViewById(R.id.copyAlertSettingsSwitch)).isChecked();
		final boolean cpyAttachments = ((Switch) findViewById(R.id.copyAttachmentsSwitch)).isChecked();
		final boolean cpyCassette = ((Switch) findViewById(R.id.copyCassetteSwitch)).isChecked();
		final boolean cpyConfigOptions = ((Switch) findViewById(R.id.copyConfigOptionsSwitch)).isChecked();
		final boolean cpyContacts = ((Switch) findViewById(R.id.copyContactsSwitch)).isChecked();
		final boolean cpyContractDets = ((Switch) findViewById(R.id.copyContractDetailsSwitch)).isChecked();
		final boolean cpyFFIECDets = ((Switch) findViewById(R.id.copyFFIECDetailsSwitch)).isChecked();
		final boolean cpyIAT = ((Switch) findViewById(R.id.copyInterchangeAccountsSwitch)).isChecked();
		final boolean cpyNotes = ((Switch) findViewById(R.id.copyNotesSwitch)).isChecked();
		final boolean cpyPictures = ((Switch) findViewById(R.id.copyPicturesSwitch)).isChecked();
		final boolean cpyRptGp = ((Switch) findViewById(R.id.copyReportingGroupsSwitch)).isChecked();
		final boolean cpySptBk = ((Switch) findViewById(R.id.copySponsorBankSwitch)).isChecked();
		final boolean cpySurchargeAccnts = ((Switch) findViewById(R.id.copySurchargeAccountsSwitch)).isChecked();
		final boolean cpySurchargeAmt = ((Switch) findViewById(R.id.copySurchargeAmountSwitch)).isChecked();
		final boolean cpyUsers = ((Switch) findViewById(R.id.copyUsersSwitch)).isChecked();
		final boolean cpyVaultCash = ((Switch) findViewById(R.id.copyVaultCashAccountSwitch)).isChecked();

		HashMap<String, Object> args = new HashMap<String, Object>();

		// Each copy switch is sent as a Boolean under its own key, next to the source terminal ID
		// and the chosen IDs.
		args.put("terminalID", store.terminalID);
		args.put("terminalModelID", makeModel);
		args.put("accountID", vaultAccID);
		args.put("deviceTypeID", terminalDeviceType);
		args.put("copyAddresses", cpyAddress);
		args.put("copyAlertSettings", cpyAlertSettings);
		args.put("copyAttachments", cpyAttachments);
		args.put("copyCassette", cpyCassette);
		args.put("copyConfigOptions", cpyConfigOptions);
		args.put("copyContacts", cpyContacts);
		args.put("copyContractDetails", cpyContractDets);
		args.put("copyFFIECDetails", cpyFFIECDets);
		args.put("copyInterchangeAccounts", cpyIAT);
		args.put("copyNotes", cpyNotes);
		args.put("copyPictures", cpyPictures);
		args.put("copyReportingGroups", cpyRptGp);
		args.put("copySponsorBank", cpySptBk);
		args.put("copySurchargeAccounts", cpySurchargeAccnts);
		args.put("copySurchargeAmount", cpySurchargeAmt);
		args.put("copyUsers", cpyUsers);
		args.put("copyVaultCashAccount", cpyVaultCash);

		// The clone request runs with state 2, so its result goes to the success or error branch
		// of onPostExecute.
		executeTask("CloneTerminalWithDeviceType", args);
	}

	/**
	 * guard dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only CLONING_TERMINAL is built here; every other dialog ID goes to the superclass.
		switch (id) {
		case CLONING_TERMINAL:
			/* a customized message using a resource string value */
			ProgressDialog runningDialog = ProgressDialog.show(this, "", getString(R.string.cloning_terminal), true);

			// The progress dialog passes through global.setProgressDialog, and its return value is
			// the dialog the activity manages.
			return global.setProgressDialog(runningDialog);
		}

		return super.onCreateDialog(id);
	}

	/**
	 * override to persist the DataStore object across configuration changes
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the store lets onCreate reuse the loaded DataSet and terminal fields after a
		// configuration change without a new request.
		super.onRetainNonConfigurationInstance();
		return store;
	}

	/**
	 * process if there is activity pause like incoming call on the mobile
	 */
	@Override
	public void onPause() {
		// A request still running is cancelled so its result is not handled while the activity is
		// paused.
		super.onPause();
		/* cancel the task if it is still running */
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
			mTask.cancel(true);
	}

	/**
	 * load the data again if its request was cancelled at pause
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The load reruns only if the last task was cancelled before any DataSet was stored. A
		// cancelled clone request is not resent, because cloneDS is set by then.
		if (mTask != null && mTask.isCancelled() && store.cloneDS == null)
			getCloneData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);

		String action = intent.getAction();
		// A new search intent reopens search. A new view intent starts from a fresh DataStore, so
		// fields from the previous terminal, such as location or make, are not carried over.
		if (Intent.ACTION_SEARCH.equals(action)) {
			onSearchRequested();

		} else if (Intent.ACTION_VIEW.equals(action)) {
			store = new DataStore();
			getCloneData(intent);
		}
	}

	/**
	 * process the data after retrieval from the database
	 */
	private void loadCloneData() {
		((TextView) findViewById(R.id.terminal_id_location)).setText(store.terminalID + " - " + store.terminalLocation);

		String accountID = null;
		DataTable cashVaultTable = null;
		DataTable makeModelTable = null;
		DataTable currentCashVaultTable = null;
		/* pick out the tables received */
		for (DataTable table : store.cloneDS.getTables()) {
			String name = table.getTableName();
			if (name.equals("VaultCashAccountsList"))
				cashVaultTable = table;
			else if (name.equals("TerminalMakeModels"))
				makeModelTable = table;
			else if (name.equals("CurrentVaultCashAccount"))
				currentCashVaultTable = table;
		}

		// The current vault account's first row fills the read-only detail fields and gives the
		// account ID to preselect in the vault spinner.
		if (currentCashVaultTable != null) {

			DataRow cVaultRow = currentCashVaultTable.getRow(0);
			/* assign the account id of the current vault account selected */
			accountID = cVaultRow.get("AccountID").trim();
			((TextView) findViewById(R.id.account_name)).setText(cVaultRow.get("FinalAccountName").trim());
			((TextView) findViewById(R.id.routing)).setText(cVaultRow.get("ABA").trim());
			((TextView) findViewById(R.id.account)).setText(cVaultRow.get("AccountNumber"));
			((TextView) findViewById(R.id.status)).setText(cVaultRow.get("StatusDescription"));
		}
		/* prepare the vault spinner value */
		int defaultPosition = -1;
		// position counts rows, and defaultPosition stays -1 unless a row matches. For example,
		// with rows A, B and C and current account B, defaultPosition becomes 1. With no match the
		// spinner keeps its default first item.
		int position = 0;
		if (cashVaultTable != null) {

			final Spinner cashVaultSpinner = (Spinner) findViewById(R.id.vault_account_name);
			ArrayList<TMSSpinnerData> cashVaultData = new ArrayList<TMSSpinnerData>();

			for (DataRow row : cashVaultTable.getRows()) {
				String AccountID = row.get("AccountID");
				String VaultName = row.get("FinalAccountName");
				String DisplayABA = row.get("ABA");
				String AccountNumber = row.get("AccountNumber");
				String StatusName = row.get("StatusName");

				cashVaultData.add(new TMSSpinnerData(AccountID, VaultName, DisplayABA, AccountNumber, StatusName));

				// A match needs an exact string match on AccountID; when no current account table
				// was received, accountID stays null and nothing is preselected.
				if (accountID != null)
					if (accountID.equals(AccountID))
						defaultPosition = position;

				position++;
			}
			ArrayAdapter<TMSSpinnerData> vaultAdapter = new ArrayAdapter<TMSSpinnerData>(this,
					R.layout.simple_spinner_item, cashVaultData);
			vaultAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cashVaultSpinner.setAdapter(vaultAdapter);
			if (defaultPosition >= 0)
				cashVaultSpinner.setSelection(defaultPosition, true);

		}

		/* prepare the makeModel spinner value */
		defaultPosition = -1;
		// Both counters are reset so the make/model spinner is matched on its own rows.
		position = 0;
		if (makeModelTable != null) {
			final Spinner makeSpinner = (Spinner) findViewById(R.id.make_model);
			ArrayList<TMSSpinnerData> makeData = new ArrayList<TMSSpinnerData>();

			for (DataRow row : makeModelTable.getRows()) {
				String modelID = row.get("ModelID").trim();
				String makeModel = row.get("MakeModel").trim();
				makeData.add(new TMSSpinnerData(modelID, makeModel));
				// terminalMake is set only from the "Make" extra, and it is compared with ModelID
				// rather than the displayed make/model text.
				if (store.terminalMake != null)
					if (store.terminalMake.equals(modelID))
						defaultPosition = position;
				position++;
			}

			ArrayAdapter<TMSSpinnerData> makeAdapter = new ArrayAdapter<TMSSpinnerData>(this,
					R.layout.simple_spinner_item, makeData);
			makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			makeSpinner.setAdapter(makeAdapter);

			if (defaultPosition >= 0)
				makeSpinner.setSelection(defaultPosition, true);
		}

		/* device type choices, the first one is selected by default */
		ArrayList<TMSSpinnerData> deviceTypeData = new ArrayList<TMSSpinnerData>();
		// The device types are a fixed list, and their ids are sent as deviceTypeID when cloning.
		deviceTypeData.add(new TMSSpinnerData("1", "ATM"));
		deviceTypeData.add(new TMSSpinnerData("2", "POS Terminal"));

		ArrayAdapter<TMSSpinnerData> deviceTypeAdapter = new ArrayAdapter<TMSSpinnerData>(this,
				R.layout.simple_spinner_item, deviceTypeData);
		deviceTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner deviceTypeSpinner = (Spinner) findViewById(R.id.device_type);
		deviceTypeSpinner.setAdapter(deviceTypeAdapter);

		deviceTypeSpinner.setSelection(0);
		// Handlers are attached here, after the views are filled, because setContentView replaces
		// the views each time data is loaded.
		initOnClickHandlers();

	}

	/**
	 * initialize all click handler here
	 */
	private void initOnClickHandlers() {

		/* open the terminal overview */
		((TextView) findViewById(R.id.terminal_id_location)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the overview for the source terminal, and FLAG_ACTIVITY_CLEAR_TOP removes
				// activities above an existing overview in the task.
				Intent overviewIntent = new Intent(Intent.ACTION_VIEW);
				overviewIntent.setClass(TerminalClone.this, TerminalOverview.class);
				overviewIntent.putExtra("TerminalId", store.terminalID);

				/* clear all the previous activity in stack */
				overviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(overviewIntent);

			}
		});

		((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validateData returns true, so every save goes to cloneTask; a ParseException is
				// only printed and nothing is sent.
				if (validateData()) {
					try {
						cloneTask();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		});

		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		final Spinner vaultSpinner = (Spinner) findViewById(R.id.vault_account_name);

		vaultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Copies the selected account's name, routing, number and status into the detail
				// fields; a null account number is shown as empty text.
				TMSSpinnerData data = (TMSSpinnerData) ((Spinner) findViewById(R.id.vault_account_name))
						.getSelectedItem();

				((TextView) findViewById(R.id.account_name)).setText(data.text.trim());
				((TextView) findViewById(R.id.routing)).setText(data.extra.trim());
				((TextView) findViewById(R.id.account)).setText((data.extra2 == null) ? "" : data.extra2.trim());
				((TextView) findViewById(R.id.status)).setText(data.extra3.trim());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	/**
	 * validates the input before cloning; all input is currently accepted
	 * 
	 * @return
	 */
	private boolean validateData() {
		// Every input is accepted, so saving never stops here.
		return true;
	}

	/**
	 * data container
	 */
	private class DataStore {
		/**
		 * Source terminal ID, its location and make from the intent, the ID returned by a
		 * successful clone, and the loaded DataSet; the whole object is kept across configuration
		 * changes.
		 */
		protected String terminalID;
		protected String terminalLocation;
		protected String newTerminalID;
		protected String terminalMake;
		protected DataSet cloneDS;

	}
}
