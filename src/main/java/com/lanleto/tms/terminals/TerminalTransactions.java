/*
 * Shows one terminal's transactions for a chosen day. The terminal is taken from the launching
 * intent: a VIEW URI whose last path segment holds the id and optional location, or else intent
 * extras. If neither gives an id, it falls back to the search UI. Each fetch sends the terminal
 * id, the current date string, a calendar/business-date flag and the user id to a background
 * request, and the returned DataSet is drawn by loadTerminalData as a reusable header plus one
 * list row per transaction. All per-terminal state lives in a TerminalDataStore that is handed to
 * the next instance across configuration changes, and a running request is cancelled on pause and
 * re-run on resume.
 */
package com.lanleto.tms.terminals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TerminalTransactions extends TMSListActivity {

	/**
	 * Holds the state that outlives one activity instance: the calendar is the working date that
	 * the previous/next buttons, the date picker and the last-transaction link all move, and
	 * currentDate is the string actually sent with each request.
	 */
	private class TerminalDataStore {
		protected boolean calendarDate;
		protected DataSet terminal;
		protected View header;
		protected final Calendar calendar;
		protected String terminalID;
		protected String terminalLocation;
		protected String terminalLastTransDate;
		protected String currentDate;

		public TerminalDataStore() {
			calendarDate = true;
			header = null;
			calendar = Calendar.getInstance();
			terminalID = "";
			terminalLocation = "";
			terminalLastTransDate = "";
			// Must stay after the calendar assignment, because getDate reads the calendar, so a
			// new store starts on today's date.
			currentDate = getDate();
		}

		public void setTerminal(DataSet terminal) {
			this.terminal = terminal;
		}

		public DataSet getTerminal() {
			return terminal;
		}

		public void setCalendarDateFlag(boolean flag) {
			calendarDate = flag;
		}

		public boolean getCalendarDateFlag() {
			return calendarDate;
		}

		public void setCurrentDate(String date) {
			this.currentDate = date;
		}

		public String getCurrentDate() {
			return currentDate;
		}

		public String getDate() {
			// The deprecated constructor counts years from 1900 and takes the zero-based month as
			// is, so the calendar fields pass through without further adjustment; the time of day
			// is dropped and the result is a default-locale long date string.
			@SuppressWarnings("deprecation")
			Date date = new Date(calendar.get(Calendar.YEAR) - 1900,
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			return DateFormat.getDateInstance(DateFormat.LONG).format(date);
		}
	}

	/**
	 * Reassigned on every load to the field inside the current header, so the date listeners
	 * always write to the visible view.
	 */
	private EditText dateField;

	static final int DATE_DIALOG_ID = 1;

	private SearchManager searchManager;
	private String queryAction;
	private Intent queryIntent;
	/**
	 * One-shot prefill for the search box; onSearchRequested clears it after use so later searches
	 * start blank.
	 */
	private String queryString = "";

	private TerminalTransactionsTask mTask;

	private TerminalDataStore terminalStore;

	private Global global;
	/**
	 * Set when the intent carried no last transaction date, and cleared only when the server's
	 * status row supplies a non-empty one; it decides whether the header shows a clickable date or
	 * the "no last transaction" text.
	 */
	private boolean noLastTransaction = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global) this.getApplication();
		currentClass = global.setCurrentClass(TerminalTransactions.class); // record the
																// currently
																// running class
																// with global
																// Object

		searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Cancelling search before any terminal id is known closes the screen, since there would
		// be nothing to show.
		searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
			@Override
			public void onCancel() {
				if (terminalStore.terminalID == null
						|| terminalStore.terminalID.length() == 0) {
					finish();
				}
			}
		});

		FavManager = new TMSFavoritesManager(this);

		Object data = getLastNonConfigurationInstance();
		// A retained store is reused only if it already holds fetched data; otherwise the intent
		// is parsed again and a new request is started.
		if (data == null || ((TerminalDataStore) data).getTerminal() == null) {
			terminalStore = new TerminalDataStore();
			// Locate possible data and invoke search if necessary
			handleSearchQuery();
		} else {
			terminalStore = (TerminalDataStore) data;
			terminalStore.header = null; // the kept header belongs to the old activity: inflate a new one
			setContentView(R.layout.terminal_transactions_list);
			// Redraws from the retained DataSet without contacting the server.
			loadTerminalData(terminalStore.getTerminal());
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Re-parses the current intent, so the requested date goes back to the stored last
			// transaction date rather than the day now on screen.
			getTerminal(getIntent());
			break;
		case R.id.menu_favorite:
			String displayTerminal;
			//build string for display as the Favorite Title in settings view
			if(TextUtils.isEmpty(terminalStore.terminalLocation))
				displayTerminal = terminalStore.terminalID;
			else
				displayTerminal = terminalStore.terminalLocation 
				+ " - " + terminalStore.terminalID;

			//build hashmap of extra data to store as part of favorite
			HashMap<String,Object> extraData = new HashMap<String,Object>();
			extraData.put("terminalid", terminalStore.terminalID);
			extraData.put("location", terminalStore.terminalLocation);

			//add the item to the favorite manager
			FavManager.addFavorite(displayTerminal, TMSFavoritesManager.FAVORITE_TRANSACTIONS, extraData);

			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	private void handleSearchQuery() {
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		// Any action other than SEARCH or VIEW starts no request.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			getTerminal(queryIntent);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Passing the prefill to startSearch opens the search UI with that text already entered,
		// and the text is then cleared.
		if (!TextUtils.isEmpty(queryString)) {
			startSearch(queryString, false, null, false);
			queryString = "";
			return true;
		} else {
			return super.onSearchRequested();
		}
	}

	/**
	 * Resolves the terminal in order: URI path segment, then intent extras, then the search UI.
	 * Only when an id is found does it fetch.
	 */
	private void getTerminal(Intent queryIntent) {
		terminalStore.terminalID = "";
		Uri data = queryIntent.getData();
		if (data != null) {
			terminalStore.terminalID = data.getLastPathSegment();
			// a longer segment carries the location after the 8-character terminal id
			if (terminalStore.terminalID.length() > 8) {
				// Example: the segment "ABCD1234 - LOBBY" is longer than 8, so the location is
				// everything from index 11 ("LOBBY") and the id is the first 8 characters trimmed
				// ("ABCD1234"); the three separator characters are skipped. A segment of 9 or 10
				// characters gives an empty location through Math.min.
				terminalStore.terminalLocation = terminalStore.terminalID.substring(Math.min(11, terminalStore.terminalID.length()), terminalStore.terminalID.length());
				terminalStore.terminalID = terminalStore.terminalID.substring(0, 8).trim();
			} else {
				terminalStore.terminalLocation = "";
			}
		}

		if (terminalStore.terminalID == null
				|| terminalStore.terminalID.length() == 0) {
			try {
				// These extras also replace the location and last transaction date, and each may
				// come back null.
				terminalStore.terminalID = queryIntent
						.getStringExtra("TerminalId");
				terminalStore.terminalLocation = queryIntent
						.getStringExtra("Location");
				terminalStore.terminalLastTransDate = queryIntent
						.getStringExtra("LastTransactionDate");
			} catch (Throwable e) {
				// A failure after an id was already read is rethrown; without an id the screen
				// falls back to search.
				if (terminalStore.terminalID != null
						&& terminalStore.terminalID.length() != 0) {
					throw e;
				}
				queryString = queryIntent.getStringExtra("QueryLocation");
				onSearchRequested();
				return;
			}
		}

		if (terminalStore.terminalID == null
				|| terminalStore.terminalID.length() == 0) {
			// Still no id: open search prefilled with the extra's location text.
			queryString = queryIntent.getStringExtra("QueryLocation");
			onSearchRequested();
			return;
		}

		if (terminalStore.terminalLastTransDate == null
				|| terminalStore.terminalLastTransDate.length() == 0) {
			// With no known last transaction, the calendar's current date (today for a new store)
			// is used instead.
			terminalStore.terminalLastTransDate = terminalStore.getDate();
			noLastTransaction = true;
		}

		// start from the last transaction date
		terminalStore.setCurrentDate(terminalStore.terminalLastTransDate);

		// The request captures currentDate now, so the first fetch sends the date string exactly
		// as the intent gave it; the parse below only re-syncs the calendar and reformats the
		// shown date.
		executeTask();
		try {
			@SuppressWarnings("deprecation")
			Date date = new Date(terminalStore.terminalLastTransDate);
			terminalStore.calendar.set(Calendar.YEAR, date.getYear() + 1900);
			terminalStore.calendar.set(Calendar.MONTH, date.getMonth());
			terminalStore.calendar.set(Calendar.DAY_OF_MONTH, date.getDate());
			terminalStore.setCurrentDate(terminalStore.getDate());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-fetches with whatever id, date and flag the store now holds.
	 */
	private void getTerminal() {
		executeTask();
	}

	private void executeTask() {
		String userID = Integer.toString(global.getUserID());
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("terminalID", terminalStore.terminalID);
		map.put("date", terminalStore.getCurrentDate());
		// The flag matches the header spinner: true for position 0, false for position 1.
		map.put("useCalendarDate", terminalStore.getCalendarDateFlag());
		map.put("userID", userID);
		mTask = new TerminalTransactionsTask();
		// Each call replaces mTask, so pause and resume handling only tracks the newest request.
		mTask.execute(new Map[] { map });
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		// The next instance picks this store up in onCreate, keeping the calendar, flag, ids and
		// fetched DataSet.
		return terminalStore;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTask != null) {
			final AsyncTask.Status status = mTask.getStatus();
			// Only a running request is cancelled; pending or finished tasks are left alone.
			if (status == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a request that was cancelled, as onPause does, is repeated, using the store's
		// current parameters; a finished one is not fetched again.
		if (mTask != null && mTask.isCancelled()) {
			executeTask();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeping the newest intent lets the refresh menu item re-read this terminal rather than
		// the one that first launched the screen.
		setIntent(intent);
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(action)) {
			// A fresh store drops the previous terminal's date, flag and header, so the next load
			// inflates a new header.
			terminalStore = new TerminalDataStore();
			getTerminal(intent);
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Picking a date only moves the calendar and the shown text; nothing is fetched until the
		// header's search button is pressed.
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

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// The dialog is built once from the calendar; onPrepareDialog re-syncs it on every
			// later show, because showDialog reuses the created instance.
			return new DatePickerDialog(this, mDateSetListener,
					terminalStore.calendar.get(Calendar.YEAR),
					terminalStore.calendar.get(Calendar.MONTH),
					terminalStore.calendar.get(Calendar.DAY_OF_MONTH));
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog)
					.updateDate(terminalStore.calendar.get(Calendar.YEAR),
							terminalStore.calendar.get(Calendar.MONTH),
							terminalStore.calendar.get(Calendar.DAY_OF_MONTH));
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Rebuilds the whole list: the header is inflated once per store and then reused, while its
	 * listeners and labels are rebound on every load.
	 */
	private void loadTerminalData(DataSet terminal) {
		MergeAdapter adapter = new MergeAdapter();
		//setup the spinner
		if (terminalStore.header == null) {
			LayoutInflater inf = LayoutInflater.from(this);
			terminalStore.header = inf.inflate(
					R.layout.terminal_transactions_list_header, null);
			Spinner spinner = (Spinner) terminalStore.header
					.findViewById(R.id.calendar_business_date);
			ArrayAdapter<CharSequence> spinner_adapter = ArrayAdapter
					.createFromResource(this, R.array.transaction_date_type,
							R.layout.simple_spinner_item);

			spinner_adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(spinner_adapter);
			// Index 0 stands for the calendar-date flag being true and index 1 for false, the same
			// mapping the selection listener uses.
			spinner.setSelection(terminalStore.getCalendarDateFlag() ? 0 : 1, true);
		}
		//previous and next buttons
		terminalStore.header
				.findViewById(R.id.transaction_date_previous)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Calendar.add rolls over month and year boundaries, so stepping back from
						// the 1st lands on the last day of the previous month. Unlike the picker,
						// both arrows fetch at once.
						terminalStore.calendar.add(Calendar.DAY_OF_MONTH, -1);
						String date = terminalStore.getDate();
						terminalStore.setCurrentDate(date);
						dateField.setText(date);
						getTerminal();
					}
				});
		terminalStore.header.findViewById(R.id.transaction_date_next)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						terminalStore.calendar.add(Calendar.DAY_OF_MONTH, 1);
						String date = terminalStore.getDate();
						terminalStore.setCurrentDate(date);
						dateField.setText(date);
						getTerminal();
					}
				});
		//OnClick listener for the search button in the header
		terminalStore.header.findViewById(R.id.search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTerminal();
					}
				});

		//OnClick listener for the cancel button in the header
		terminalStore.header.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		//OnItemSelected listener for the Spinner in the header
		((Spinner) terminalStore.header
				.findViewById(R.id.calendar_business_date))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> spinner,
							View view, int position, long id) {
						// Either position updates the flag, and any selection, including the
						// default branch, triggers a new fetch.
						switch (position) {
						case 0:
							terminalStore.setCalendarDateFlag(true);
							break;
						case 1:
							terminalStore.setCalendarDateFlag(false);
							break;
						default:
							;// do nothing
						}
						getTerminal();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		//find the status and detail tables
		DataTable terminalTransStatus = null;
		DataTable transactionDetails = null;
		if (terminal != null) {
			// Tables are found by name; a null DataSet or missing tables leave the screen with the
			// header only.
			for (DataTable table : terminal.getTables()) {
				String tableName = table.getTableName();
				if (tableName.equals("TerminalTransStatus")) {
					terminalTransStatus = table;
				} else if (tableName.equals("TransactionDetails")) {
					transactionDetails = table;
				}
			}
		}
		if (terminalTransStatus != null) {
			// The status table's first row is read, so it must hold at least one row.
			DataRow row = terminalTransStatus.getRow(0);
			// Server values replace the id and last transaction date taken from the intent; an
			// empty server date leaves noLastTransaction as it was.
			terminalStore.terminalID = row.getValue("TerminalID");
			terminalStore.terminalLastTransDate = row
					.getValue("LastTransDateAndTime");
			if (terminalStore.terminalLastTransDate != null
					&& terminalStore.terminalLastTransDate.length() > 0)
				noLastTransaction = false;
		}
		//header label showing terminal id
		TextView terminalIDLocation = (TextView) terminalStore.header
				.findViewById(R.id.terminal_id_location);
		if (terminalStore.terminalLocation == null
				|| terminalStore.terminalLocation.length() <= 0)
			terminalIDLocation.setText(terminalStore.terminalID);
		else
			terminalIDLocation.setText(terminalStore.terminalID + " - "
					+ terminalStore.terminalLocation);
		//listener for the Header label showing terminal id
		terminalIDLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the terminal label opens its overview; CLEAR_TOP makes Android finish
				// any activities above an existing overview in the task and return to it.
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setClass(TerminalTransactions.this,
						TerminalOverview.class);
				myIntent.putExtra("TerminalId", terminalStore.terminalID);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			}
		});

		TextView lastTransaction = (TextView) terminalStore.header
				.findViewById(R.id.terminal_last_transaction);
		//check to see if there was a last transaction
		if (noLastTransaction) {
			lastTransaction.setText(R.string.no_last_transaction);
		} else {
			//setting the background of the last transaction label to the standard high-light color
			try {
				lastTransaction.setBackgroundDrawable(getResources()
						.getDrawable(android.R.drawable.list_selector_background));
			} catch (Exception e) {
				e.printStackTrace();
			}
			SpannableString content = new SpannableString(
					terminalStore.terminalLastTransDate);
			// Tapping the last transaction date parses it back into the calendar, shows it in the
			// date field and fetches that day.
			content.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					@SuppressWarnings("deprecation")
					Date date = new Date(terminalStore.terminalLastTransDate);
					terminalStore.calendar.set(Calendar.YEAR, date.getYear() + 1900);
					terminalStore.calendar.set(Calendar.MONTH, date.getMonth());
					terminalStore.calendar.set(Calendar.DAY_OF_MONTH, date.getDate());
					terminalStore.setCurrentDate(terminalStore.getDate());
					String newDate = terminalStore.getDate();
					dateField.setText(newDate);
					getTerminal();
				}
			}, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// make the span clickable
			lastTransaction.setMovementMethod(LinkMovementMethod.getInstance());
			//put the string in the Last Transaction label
			lastTransaction.setText(content);
		}
		//header label with the current date and allow picking other date
		dateField = (EditText) terminalStore.header
				.findViewById(R.id.transaction_date);
		dateField.setText(terminalStore.getCurrentDate());
		dateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		//draw the list of transactions in the middle of the screen
		adapter.addView(terminalStore.header);
		// The header is always the first item, and transaction rows follow only when the details
		// table exists.
		if (transactionDetails != null) {
			adapter.addAdapter(buildTransactionsAdapter(transactionDetails));
		}
		//we're done refreshing/updating the list
		setListAdapter(adapter);
	}

	//builds a adapter structure out of the given DataTable
	private ListAdapter buildTransactionsAdapter(DataTable transactionDetails) {
		// Turns each detail row into one multi-line string, with tab runs lining up the label
		// column.
		ArrayList<DataRow> detailRows = transactionDetails.getRows();
		ArrayList<CharSequence> details = new ArrayList<CharSequence>();
		for (DataRow row : detailRows) {
			StringBuilder transactionText = new StringBuilder();
			transactionText.append("Tran. Time:\t\t");
			transactionText.append(row.getValue("TranDtTimFormatted")).append('\n');

			transactionText.append("Type:\t\t\t\t\t\t\t\t\t\t");
			transactionText.append(row.getValue("TransactionType")).append("\n");

			transactionText.append("PAN:\t\t\t\t\t\t\t\t\t\t\t\t");
			transactionText.append(row.getValue("Pan")).append('\n');

			transactionText.append("Seq #:\t\t\t\t\t\t\t\t\t");
			transactionText.append(row.getValue("SequenceNumber").trim()).append('\n');

			transactionText.append("Response:\t\t\t\t\t");
			transactionText.append(row.getValue("FinalDescription")).append('\n');

			transactionText.append("TranAmt:\t\t\t\t\t\t");
			// The surcharge is added only when something was dispensed. Example: dispensed 20 and
			// surcharge 2.5 show 22.50 in the default locale currency, while dispensed 0 shows 0
			// whatever the surcharge; a missing surcharge counts as 0.
			double amount = Double.parseDouble(row.getValue("AmountDispensed"));
			String amountText = row.getValue("AmountSurcharged");
			double surcharge = amountText != null ? Double.parseDouble(amountText) : 0;
			amount = amount > 0 ? amount + surcharge : amount;
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			transactionText.append(formatter.format(amount)).append('\n');

			transactionText.append("Reversed:\t\t\t\t\t");
			amountText = row.getValue("AmountReversed");
			// A missing reversed amount is shown as zero.
			amount = amountText != null ? Double.parseDouble(amountText) : 0;
			transactionText.append(formatter.format(amount));

			details.add(transactionText.toString());
		}
		return new ArrayAdapter<CharSequence>(this,
				R.layout.terminal_transactions_list_item, details);
	}

	//makes the asynchronous call to get the data from the server
	private class TerminalTransactionsTask extends AsyncDataSetRequest {

		public TerminalTransactionsTask() {
			super(TerminalTransactions.this, "GetTerminalTransactions");
		}

		@Override
		protected void onPreExecute() {
			showDialog(1000);
		}

		@Override
		protected void onCancelled() {
			removeDialog(1000);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DataSet result) {
			removeDialog(1000);
			// Resetting the layout before each redraw gives every result a fresh list, and storing
			// the result lets a retained store redraw after rotation without a new request.
			setContentView(R.layout.terminal_transactions_list);
			terminalStore.setTerminal(result);

			loadTerminalData(result);
		}
	}
}
