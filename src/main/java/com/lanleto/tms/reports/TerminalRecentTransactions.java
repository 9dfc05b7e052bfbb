package com.lanleto.tms.reports;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.MergeAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TerminalRecentTransactions extends TMSListActivity {

	// Private member variables
	private Intent queryIntent;
	private String queryAction;
	private String queryString = "";
	private SearchManager searchManager;
	private TerminalTransactionsTask mTask;
	private Global global;
	private TerminalDataStore terminalStore;
	private EditText dateField;

	// Static variables
	static final int DATE_DIALOG_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Global setup
		global = (Global) this.getApplication();
		currentClass = global.setCurrentClass(TerminalRecentTransactions.class);

		// Search manager capture
		searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager
				.setOnCancelListener(new SearchManager.OnCancelListener() {
					// Search manager has been closed event handler
					public void onCancel() {
						// Cancelling the search with no terminal selected leaves nothing to show,
						// so the activity closes.
						if (terminalStore.terminalID == null
								|| terminalStore.terminalID.length() == 0)
							finish();
					}
				});

		// Managers
		FavManager = new TMSFavoritesManager(this);

		// Data retrieval setup
		Object data = getLastNonConfigurationInstance();

		// Init data store
		if (data == null || ((TerminalDataStore) data).getTerminal() == null) {
			// New data store
			terminalStore = new TerminalDataStore();

			// Handle the intent that started this activity
			handleSearchQuery();
		} else {
			// Capture the terminal info that we passed from our previous
			// activity instance
			terminalStore = (TerminalDataStore) data;
			terminalStore.header = null; // the kept header belongs to the old activity: inflate a new one
			setContentView(R.layout.terminal_transactions_list);
			// Display the retained terminal data
			loadTerminalData(terminalStore.getTerminal());
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// What did we select?
		switch (item.getItemId()) {
		case R.id.menu_favorite:
			// The description is "location - ID", or the ID alone when there is no location.
			String favoriteDesc = TextUtils.isEmpty(terminalStore.terminalLocation) 
					? terminalStore.terminalID 
					: terminalStore.terminalLocation + " - " + terminalStore.terminalID;
			HashMap<String, Object> favData = new HashMap<String, Object>();
			favData.put("terminalid", terminalStore.terminalID);
			favData.put("location", terminalStore.terminalLocation);
			FavManager.addFavorite(favoriteDesc, TMSFavoritesManager.FAVORITE_TRANSACTIONS, favData);
			return true;
		case R.id.menu_refresh:
			// Refresh re-parses the current intent, which resets and re-derives the terminal ID.
			getTerminal(getIntent());
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void handleSearchQuery() {
		// Get the intent that started this activity
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();

		// Check if we are searching
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			// Launch the Search activity to ask for a terminal to search
			onSearchRequested();
		} 
		// Are we passing us a terminal to search?
		else if (Intent.ACTION_VIEW.equals(queryAction)) {
			// We have a VIEW intent action, we must be searching for a specific
			// code
			getTerminal(queryIntent);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Check if we have search data to set for the next screen
		if (!TextUtils.isEmpty(queryString)) {
			// We have data, kick off the next activity with the search data we
			// have set
			this.startSearch(queryString, false, null, false);
			// Clear the prefill so a later search request does not reuse it.
			queryString = "";
			return true;
		} else {
			// We don't have search data, so go with the defaults
			return super.onSearchRequested();
		}
	}

	private void getTerminal(final Intent intent) {
		// Initialize the terminal info
		terminalStore.terminalID = "";

		// When present, the data URI's last path segment holds the terminal ID, optionally
		// followed by the location.
		Uri terminal = intent.getData();

		// If we didn't find a terminal using a "search on data" operation,
		// use the "extra params"
		if (terminal != null) {
			terminalStore.terminalID = terminal.getLastPathSegment();

			// Find the location
			if (terminalStore.terminalID.length() > 8) {
				terminalStore.terminalLocation = terminalStore.terminalID
						.substring(Math.min(11, terminalStore.terminalID.length()), terminalStore.terminalID.length());
				terminalStore.terminalID = terminalStore.terminalID
						.substring(0, 8).trim();
			} else {
				terminalStore.terminalLocation = "";
			}
		}

		// Check if we just now found a terminal, and if not
		if (terminalStore.terminalID == null
				|| terminalStore.terminalID.length() == 0) {
			// Because of the return inside finally, any exception thrown while reading the extras
			// is discarded. If no ID was found by either route, the search UI opens, pre-filled
			// with the "QueryLocation" extra.
			try {
				// Use the "extra params" to find the terminal
				terminalStore.terminalID = intent
						.getStringExtra("TerminalId");
				terminalStore.terminalLocation = intent
						.getStringExtra("Location");
			} finally {
				if (terminalStore.terminalID == null
						|| terminalStore.terminalID.length() == 0) {
					// Reset the search data
					queryString = intent
							.getStringExtra("QueryLocation");
					onSearchRequested();
					return;
				}
			}
			executeTask();
		} else {
			executeTask();
		}
	}

	private void getTerminal() {
		executeTask();
	}

	private void executeTask() {
		// The user ID is sent to the service as a decimal string.
		String userID = Integer.toString(global.getUserID());

		Map<String, String> params = new HashMap<String, String>();
		params.put("terminalID", terminalStore.terminalID);
		params.put("userID", userID);

		// Kick off the web service call to retrieve the terminal info
		mTask = new TerminalTransactionsTask();
		mTask.execute(params);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Tell our activity we need to persist our terminal info
		super.onRetainNonConfigurationInstance();
		// onCreate reuses this store after a configuration change, but only when it already holds
		// a loaded DataSet; otherwise the intent is handled from scratch.
		return terminalStore;
	}

	@Override
	public void onPause() {
		// When paused, check if any alive tasks are running and cancel them
		super.onPause();
		// A cancelled task is detected in onResume and the request is run again there.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
			mTask.cancel(true);
	}

	@Override
	public void onResume() {
		// Run the request again if it was cancelled when paused
		super.onResume();
		if (mTask != null && mTask.isCancelled())
			executeTask();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// The refresh menu item reads getIntent(), so it must see the newest intent.
		setIntent(intent);
		String action = intent.getAction();

		if (Intent.ACTION_SEARCH.equals(action)) {
			// Launch the Search activity to ask for a terminal to search
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(action)) {
			// A fresh store drops the previous terminal's data and header view.
			terminalStore = new TerminalDataStore();
			getTerminal(intent);
		}
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener,
					terminalStore.calendar.get(Calendar.YEAR),
					terminalStore.calendar.get(Calendar.MONTH),
					terminalStore.calendar.get(Calendar.DAY_OF_MONTH));
		}
		return super.onCreateDialog(id);
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Dialogs created by onCreateDialog are cached, so each time the dialog is shown its date
		// is re-synced from the store's calendar.
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(
					terminalStore.calendar.get(Calendar.YEAR),
					terminalStore.calendar.get(Calendar.MONTH),
					terminalStore.calendar.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			terminalStore.calendar.set(Calendar.YEAR, year);
			terminalStore.calendar.set(Calendar.MONTH, monthOfYear);
			terminalStore.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			String date = terminalStore.getDate();
			terminalStore.setCurrentDate(date);
			dateField.setText(date);
		}
	};

	private void loadTerminalData(final DataSet terminal) {
		MergeAdapter mergeAdapter = new MergeAdapter();
		DataTable tables[] = null;
		DataTable terminalTable = null;
		DataTable transactionsTable = null;

		// The header is inflated once per store and reused on later loads.
		if (terminalStore.header == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			terminalStore.header = inflater.inflate(
					R.layout.terminal_recent_transactions_list_header, null);
		}

		if (terminal != null) {
			tables = terminal.getTables().toArray(new DataTable[0]);
			for (DataTable table : tables) {
				String tableName = table.getTableName();

				// Tables are matched by exact, case-sensitive name.
				if (tableName.equals("TerminalTransStatus"))
					terminalTable = table;
				else if (tableName.equals("TransactionDetails"))
					transactionsTable = table;

				// This check is separate from the chain above, so a table named "Table" is also
				// taken as the transaction list. When several tables match, the last one in
				// iteration order wins.
				if (tableName.equals("Table"))
					transactionsTable = table;
			}
		}

		if (terminalTable != null) {
			// Only the first row of the status table is used.
			DataRow terminalRow = terminalTable.getRow(0);
			terminalStore.terminalID = terminalRow.getValue("TerminalID");
			terminalStore.terminalLastTransDate = terminalRow
					.getValue("LastTransDateAndTime");
		}

		TextView terminalIDLocation = (TextView) terminalStore.header
				.findViewById(R.id.terminal_id_location);

		if (terminalStore.terminalLocation != null
				&& terminalStore.terminalLocation.length() > 0)
			terminalIDLocation.setText(terminalStore.terminalID + " - "
					+ terminalStore.terminalLocation);
		else
			terminalIDLocation.setText(terminalStore.terminalID);

		TextView lastTransaction = (TextView) terminalStore.header
				.findViewById(R.id.terminal_last_transaction);

		try {
			lastTransaction.setBackgroundDrawable(getResources().getDrawable(
					android.R.drawable.list_selector_background));
		} catch (Exception e) {
			e.printStackTrace();
		}

		mergeAdapter.addView(terminalStore.header);

		if (transactionsTable != null)
			mergeAdapter.addAdapter(buildTransactionsAdapter(transactionsTable));

		// Configure the list adapter
		setListAdapter(mergeAdapter);
	}

	private ListAdapter buildTransactionsAdapter(final DataTable daysSummary) {
		ArrayList<DataRow> rows = daysSummary.getRows();
		ArrayList<String> items = new ArrayList<String>();

		// Loop through the rows and create the list items for each of the
		// rows
		for (DataRow row : rows) {
			StringBuilder item = new StringBuilder();

			String transDate = row.getValue("TransactionDateTime");

			String transactionDateLabel = "n/a";
			String transactionTimeLabel = "n/a";

			SimpleDateFormat transactionDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			SimpleDateFormat transactionDateLabelFormat = new SimpleDateFormat(
					"MM/dd/yyyy");
			SimpleDateFormat transactionTimeLabelFormat = new SimpleDateFormat(
					"hh:mm aaa");

			try {
				// parse(String) reads only from the start and ignores trailing text such as
				// fractional seconds. A time of 14:05:00 shows as "02:05 PM" in an English locale.
				// On failure the time label keeps its initial "n/a".
				Date transactionDate = transactionDateFormat.parse(transDate);
				transactionDateLabel = transactionDateLabelFormat
						.format(transactionDate);
				transactionTimeLabel = transactionTimeLabelFormat
						.format(transactionDate);
			} catch (ParseException e) {
				transactionDateLabel = "n/a";
			}

			String PANEntryMethod = row.getValue("PANEntryMethod");

			item.append("Tran. Date:\t\t").append(transactionDateLabel)
					.append('\n');
			item.append("Tran. Time:\t\t").append(transactionTimeLabel)
					.append('\n');
			item.append("Type:\t\t\t\t\t\t")
					.append(row.getValue("TransactionType")).append("\n");
			item.append("PAN:\t\t\t\t\t")
					.append(row.getValue("PAN"))
					.append('\n');
			item.append("Seq #:\t\t\t\t\t\t")
					.append(row.getValue("SequenceNumber").trim()).append('\n');
			item.append("Response:\t\t\t").append(row.getValue("Response"))
					.append('\n');
			item.append("Amount:\t\t\t\t\t");
			// Formatted as currency in the default locale, for example 20.0 becomes "$20.00" under
			// a US locale.
			double amt = Double.parseDouble(row.getValue("AmountDispensed"));
			item.append(
					NumberFormat.getCurrencyInstance().format(
							amt)).append('\n');
			item.append("Input:\t\t").append(PANEntryMethod);

			items.add(item.toString());
		}
		return new ArrayAdapter<String>(this,
				R.layout.terminal_transactions_list_item, items);
	}

	private class TerminalTransactionsTask extends AsyncDataSetRequest {

		public TerminalTransactionsTask() {
			super(TerminalRecentTransactions.this,
					"GetTerminalRecentTransactions");
		}

		@Override
		protected void onPreExecute() {
			showDialog(1000);
		}

		@Override
		protected void onCancelled() {
			// Both completion paths remove the progress dialog shown in onPreExecute, so it does
			// not stay on screen.
			removeDialog(1000);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final DataSet result) {
			removeDialog(1000);

			// The layout is set before loadTerminalData so that setListAdapter targets the new
			// layout's list.
			setContentView(R.layout.terminal_transactions_list);

			terminalStore.setTerminal(result);

			loadTerminalData(result);
		}
	}

	private class TerminalDataStore {
		protected DataSet terminal;
		protected boolean calendarDate = true;
		protected View header = null;
		protected final Calendar calendar = Calendar.getInstance();
		protected String terminalID = "";
		protected String terminalLocation = "";
		protected String terminalLastTransDate = "";
		protected String currentDate;

		public TerminalDataStore() {
			currentDate = getDate();
		}

		public void setTerminal(final DataSet terminal) {
			this.terminal = terminal;
		}

		public DataSet getTerminal() {
			return terminal;
		}

		public void setCalendarDateFlag(final boolean flag) {
			this.calendarDate = flag;
		}

		public boolean getCalendarDateFlag() {
			return calendarDate;
		}

		public void setCurrentDate(final String date) {
			this.currentDate = date;
		}

		public String getCurrentDate() {
			return this.currentDate;
		}

		public String getDate() {
			// The Date(int, int, int) constructor takes the year minus 1900 and a 0-based month,
			// which matches Calendar.MONTH directly.
			Date date = new Date(calendar.get(Calendar.YEAR) - 1900,
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
			return formatter.format(date);
		}
	}
}
