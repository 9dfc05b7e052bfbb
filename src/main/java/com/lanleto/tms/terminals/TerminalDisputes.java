/*
 * Shows pending disputes for one terminal over a chosen month and year, as a header with month and
 * year spinners followed by one row per dispute. The terminal comes from the launching intent's
 * data URI, then from its TerminalId and Location extras, and if neither gives one a search dialog
 * opens prefilled with the QueryLocation extra. executeTask sends the terminal, user, month and
 * year through TerminalTask, whose onPostExecute stores the result in TerminalDataStore and
 * rebuilds the list through loadTerminalData. TerminalDataStore holds all screen state, including
 * the fetched DataSet and the header view, and is handed across configuration changes so a
 * recreated activity redraws without fetching again.
 */
package com.lanleto.tms.terminals;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.alerts.disputes.PendingDisputeDetail;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.MergeAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TerminalDisputes extends TMSListActivity {
	
	private SearchManager searchManager;
	/**
	 * Holds all per-terminal state; a new instance replaces it whenever a fresh VIEW intent
	 * arrives, so nothing from the previous terminal carries over.
	 */
	private TerminalDataStore terminalStore;
	/**
	 * Last started request, kept so onPause can cancel it and onResume can start a replacement.
	 */
	private TerminalTask mTask;
	private String queryAction;
	/**
	 * Prefill text for the next search dialog; onSearchRequested clears it after one use.
	 */
	private String queryString = "";
	private Intent queryIntent;
	private Global global;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalDisputes.class);
		

		searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Cancelling the search with no terminal chosen leaves nothing to show, so the activity
		// closes.
		searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
			public void onCancel() {
				if (terminalStore.terminalID == null
						|| terminalStore.terminalID.length() == 0)
					finish();
			}
		});
		FavManager = new TMSFavoritesManager(this);
		final Object data = getLastNonConfigurationInstance();

		// No previous data store instance means this context was just started
		if (data == null || ((TerminalDataStore) data).getTerminal() == null){
			// A retained store without a DataSet is treated as new, so a configuration change
			// before the first fetch completes handles the intent again.
			terminalStore = new TerminalDataStore();
			handleSearchQuery();
		}
		// Show data that was already fetched
		else {
			terminalStore = (TerminalDataStore) data;
			terminalStore.header = null; //the kept header belongs to the old activity: inflate a new one
			setContentView(R.layout.terminal_disputes_view);
			// Redraws from the retained DataSet; no request is sent.
			loadTerminalData(terminalStore.getTerminal());
		}
	}
	
	private void handleSearchQuery() {
		//get Activity's intent
		queryIntent = getIntent();
		//store the action of the intent
		queryAction = queryIntent.getAction();

		//if intent equals search request, run the search response method below
		if (Intent.ACTION_SEARCH.equals(queryAction)){
			onSearchRequested();
		}
		//if the intent equals view intent, run the view result method below
		else if (Intent.ACTION_VIEW.equals(queryAction)){
			getTerminal(queryIntent);	
		}	
	}
	
	@Override
	public boolean onSearchRequested() {
	    // A non-empty queryString opens the dialog prefilled with it, and clearing it makes later
	    // searches go through the default handling.
	    if (!TextUtils.isEmpty(queryString)) {
	      startSearch(queryString, false, null, false);
	      queryString = "";
	      return true;
	    }
	    else {
	      return super.onSearchRequested();
	    }
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_favorite:
			// The favourite is labelled like the header text and records the id and location under
			// the keys terminalid and location.
			String label = terminalStore.terminalID + " - " + terminalStore.terminalLocation;
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("terminalid", terminalStore.terminalID);
			data.put("location", terminalStore.terminalLocation);
			FavManager.addFavorite(label, TMSFavoritesManager.FAVORITE_TERMINAL_DISPUTES, data);
			return true;
		case R.id.menu_refresh:
			// Refetches with whatever month and year the store currently holds.
			executeTask();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);	
	}
	
	private void getTerminal(final Intent intent) {

		try {
			Uri queryData = intent.getData();
			
			if (queryData != null) {
				terminalStore.terminalID = queryData.getLastPathSegment();
				//Don't know if location exists in the query
				if (terminalStore.terminalID.length() > 8) {
					// Splits by position: the first 8 characters, trimmed, become the id and the
					// text from index 11 on becomes the location, so characters 8 to 10 are
					// dropped; a 20-character segment gives a 9-character location, while a 9- or
					// 10-character segment gives an empty one because Math.min caps the start at
					// the length.
					terminalStore.terminalLocation = terminalStore.terminalID
							.substring(Math.min(11, terminalStore.terminalID.length()), terminalStore.terminalID.length());
					terminalStore.terminalID = terminalStore.terminalID
							.substring(0, 8).trim();
				} else 
					terminalStore.terminalLocation = "";
			
			}
		} catch (Throwable e) {
			throw e;
		}
		
		/*
		 * Fetch the disputes or show the search dialog based on data passed by the intent.
		 * If no terminal id comes from the data or the extras,
		 * display the search dialog with the query string.
		 */
		if (terminalStore.terminalID == null
				|| terminalStore.terminalID.length() == 0) {
			//try to read the terminal id and location extras
			try {
				terminalStore.terminalID = intent.getStringExtra("TerminalId");
				terminalStore.terminalLocation = intent.getStringExtra("Location");
			} catch (Throwable e) {
				//if no terminal id was found, fall back to a search with the query string
				if (terminalStore.terminalID == null
						|| terminalStore.terminalID.length() == 0) {
					queryString = intent.getStringExtra("QueryLocation");
					onSearchRequested();
					return;
				}
				//otherwise rethrow
				else
					throw e;

			}
			//if we catch a null on the termID keys, act on it 
			if (terminalStore.terminalID == null
					|| terminalStore.terminalID.length() == 0) {
				queryString = intent.getStringExtra("QueryLocation");
				onSearchRequested();
				return;
			}
		}
		//if we don't catch a null

		executeTask();
	}
	
	private void executeTask() {
		// Parameters are read from the store at call time, so the refresh item and the Search
		// button both use the month and year the spinners last set.
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("terminalID", terminalStore.terminalID);
		map.put("userID", global.getUserID());
		// For example spinner position 0 is sent as month 1.
		map.put("month", terminalStore.getCurrentMonth() + 1); //Calendar month is zero based
		map.put("year", terminalStore.getCurrentYear());
		// A new task is created each time because an AsyncTask instance can execute only once.
		mTask = new TerminalTask();
		mTask.execute(map);		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returning the store lets onCreate of the recreated activity reuse the fetched DataSet
		// and the chosen month and year.
		super.onRetainNonConfigurationInstance();
		return terminalStore;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A running request is cancelled while paused; onResume sees the cancelled task and starts
		// a new one.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
			mTask.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only a task that was cancelled is restarted; a finished task is left alone.
		if (mTask != null && mTask.isCancelled()) {
			executeTask();
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		final String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) {

			onSearchRequested();

		} else if (Intent.ACTION_VIEW.equals(action)) {

			// A new VIEW intent starts from an empty store so the previous terminal's id, data and
			// header are not reused.
			terminalStore = new TerminalDataStore();
			getTerminal(intent);

		}
	}
	
	/**
	 * Rebuilds the whole list: the header first, then one detail row per row of the
	 * PendingDisputes table; a null DataSet or a missing table yields a list holding only the
	 * header.
	 */
	private void loadTerminalData(final DataSet dataSet) {
		final MergeAdapter adapter = new MergeAdapter();
		final LayoutInflater inflater = LayoutInflater.from(this);

		DataTable pendingDisputes = null;
		
		if (dataSet != null) {
			// The loop does not stop at a match, so the last table named PendingDisputes is the
			// one used.
			for (DataTable dt : dataSet.getTables()) {

				if (dt.getTableName().equals("PendingDisputes")) {
					pendingDisputes = dt;
				} 
			}
		}
		
		boolean is_first_view = false;
		
		// The header is inflated once per store and reused on later fetches; is_first_view limits
		// spinner setup to that first inflation so a refresh keeps the user's selection, while the
		// listeners below are attached on every call.
		if (terminalStore.header == null) {
			terminalStore.header = inflater.inflate(R.layout.terminal_disputes_header, null);
			is_first_view = true;
		}
		
		//Add terminal id, location text view - wrap that in an OnClickListener
		final TextView termIdView = (TextView) terminalStore.header.findViewById(R.id.terminal_id_location);
		termIdView.setText(terminalStore.terminalID + " - " + terminalStore.terminalLocation);
		// Tapping the terminal line opens TerminalOverview for the same id, clearing activities
		// above it.
		termIdView.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW)
				.setClass(TerminalDisputes.this, TerminalOverview.class)
				.putExtra("TerminalId", terminalStore.terminalID)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(i);
			}		
		});
		
		//Month Spinner
		final Spinner month = (Spinner) terminalStore.header.findViewById(R.id.month);
		int calendar_month = terminalStore.getCurrentMonth();
		
		// Spinner positions follow the zero-based Calendar month, so the stored month is used
		// directly as the index.
		if (is_first_view)
			month.setSelection(calendar_month, true);
		
		month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				terminalStore.setCurrentMonth(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		//Year Spinner
		final Spinner year = (Spinner) terminalStore.header.findViewById(R.id.year);
		
		// Only three years are offered: the calendar year and the two before it, at positions 0, 1
		// and 2.
		if (is_first_view) {
			ArrayList<String> year_strings = new ArrayList<String>();
		
			final int current_year = terminalStore.getYear();
			
			year_strings.add(Integer.toString(current_year));
			year_strings.add(Integer.toString(current_year - 1)); //get last year
			year_strings.add(Integer.toString(current_year-2)); //get the year before last
			ArrayAdapter<String> year_adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, year_strings);
			year_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// After the adapter is set, the selection index is the calendar year minus the stored
			// year; for example a stored year two back selects position 2.
			year.setAdapter(year_adapter);
			
			//select the year chosen, at first the current year
			
			year.setSelection(current_year - terminalStore.getCurrentYear(), true);	
		}
		
		year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
					
				// Position pos maps back to the calendar year minus pos, the inverse of the
				// selection above; both branches give the same year for pos 0.
				if (pos != 0) //if selected item != current_year
					terminalStore.setCurrentYear(terminalStore.getYear() - pos);
				else
					terminalStore.setCurrentYear(terminalStore.getYear());
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});	
		
		//Search button
		((Button) terminalStore.header.findViewById(R.id.search)).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Fetches again with the month and year now held in the store.
				executeTask();
			}
		});
		
		//add the header to the top of the ListView display
		adapter.addView(terminalStore.header);
		//add the pending disputes summary info 
		if (pendingDisputes != null) {
			// Currency format for the device's default locale.
			final NumberFormat c = NumberFormat.getCurrencyInstance();
			
			for (DataRow dr : pendingDisputes.getRows()) {
				final View detailView = inflater.inflate(R.layout.terminal_disputes_detail, null);
				((TextView) detailView.findViewById(R.id.date_time)).setText(dr.get("tranDtTimString"));
				((TextView) detailView.findViewById(R.id.sequence)).setText(dr.get("sequenceNumber"));
				((TextView) detailView.findViewById(R.id.pan)).setText(dr.get("PAN"));
				// The amountVarience column is parsed as a double before currency formatting, so
				// it must hold a numeric string.
				double amt =	Double.parseDouble(dr.get("amountVarience"));
				((TextView) detailView.findViewById(R.id.dispute_amount)).setText(c.format(amt));
				((TextView) detailView.findViewById(R.id.last_day_represent)).setText(dr.get("lastDayToRepresentString"));
				
				detailView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// The row comes from the view's tag, set after this listener is
							// attached.
							DataRow dr = (DataRow) v.getTag();
							// The row is placed in the application's object holder before
							// PendingDisputeDetail is started.
							global.setObjectHolder(dr);
							Intent i = new Intent(Intent.ACTION_VIEW)
							.setClass(TerminalDisputes.this, PendingDisputeDetail.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
							.putExtra("TerminalId", terminalStore.terminalID);		
							startActivity(i);									
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}	
				});
				
				//identifies the data row for the detail display
				detailView.setTag(dr);
				adapter.addView(detailView);
				
			}					
		}
		setListAdapter(adapter);	
	}
	
	private class TerminalTask extends AsyncDataSetRequest {

		public TerminalTask() {
			// Passes this activity and the request name GetTerminalDisputes to
			// AsyncDataSetRequest.
			super(TerminalDisputes.this, "GetTerminalDisputes");
		}
		
		@Override
		protected void onPreExecute() {
			// Dialog 1000 stays up for the whole request and is removed on both cancellation and
			// completion.
			showDialog(1000);
		}
		
		@Override
		protected void onCancelled()
		{
			removeDialog(1000);
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(DataSet result) {
			removeDialog(1000);
			// The layout is set again before the list is rebuilt, and the result is stored first
			// so a later configuration change can redraw it without a request.
			setContentView(R.layout.terminal_disputes_view);
			terminalStore.setTerminal(result);
			loadTerminalData(result);
		}
	}
	
	/**
	 * Holder for everything the screen needs, passed across configuration changes.
	 */
	private class TerminalDataStore {
			/**
			 * Captured once at construction, so getMonth and getYear report the date when the
			 * store was created, not the current time.
			 */
			protected final Calendar calendar = Calendar.getInstance();

			protected DataSet terminal;
			protected View header;
			protected String terminalID; 
			protected String terminalLocation;
			protected int currentMonth;
			protected int currentYear;

			public void setTerminal(DataSet terminal) {
				this.terminal = terminal;
			}

			public DataSet getTerminal() {
				return terminal;
			}
			
			public TerminalDataStore() {
				terminalID = "";
				terminalLocation = "";
				// Starts on the current month and year, so the first fetch covers the present
				// month.
				currentMonth = getMonth();
				currentYear = getYear();
			}

			public void setCurrentMonth(int month) {
				currentMonth = month;
			}

			public int getCurrentMonth() {
				return currentMonth;
			}

			public void setCurrentYear(int year) {
				currentYear = year;
			}

			public int getCurrentYear() {
				return currentYear;
			}

			private int getMonth() {
				return calendar.get(Calendar.MONTH); 
			}
			
			private int getYear() {
				return calendar.get(Calendar.YEAR);
			}
	}
}
