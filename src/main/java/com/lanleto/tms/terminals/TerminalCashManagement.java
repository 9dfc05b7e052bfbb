/*
 * Shows one cash terminal's current balance, its load types and its past cash loads, and lets the
 * user record a new cash load. The terminal is found from the launching intent's URI or extras, or
 * else through the search dialog; executeTask then fetches its data in TerminalTask, whose result
 * goes to loadTerminalData to build a header row and a history list in one MergeAdapter. The Save
 * button runs saveTask, which reads the header fields and sends them in TerminalSaveTask; a
 * successful save refetches the data. All screen state lives in terminalStore, which is handed
 * across configuration changes.
 */
package com.lanleto.tms.terminals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSTerminalCashManagementDetailData;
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
import java.util.List;
import java.util.Map;

public class TerminalCashManagement extends TMSListActivity {
	private Global global = null;
	
	private Intent queryIntent; 
	private String queryAction;
	
	/**
	 * Single holder of this screen's state. onRetainNonConfigurationInstance hands it across
	 * configuration changes, and onNewIntent replaces it for each ACTION_VIEW intent.
	 */
	private TerminalDataStore terminalStore;
	
	private SearchManager sm;
	
	/**
	 * Kept so onPause can cancel a running request and onResume can rerun a cancelled fetch.
	 */
	private TerminalTask mTask;
	private TerminalSaveTask mSaveTask;
	
	/**
	 * Reassigned on every loadTerminalData call, so the picker listeners always write into the
	 * header that is currently shown.
	 */
	private EditText dateField;
	private EditText timeField;
	
	static final int DATE_DIALOG = 1;
	/**
	 * Changes only year, month and day, so the hour and minute already in the calendar are kept.
	 * The picker's month is zero-based, the same as Calendar.MONTH, so it is stored without
	 * adjustment.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, 
	                int monthOfYear, int dayOfMonth) {
	        	terminalStore.calendar.set( java.util.Calendar.YEAR, year);
	        	terminalStore.calendar.set( java.util.Calendar.MONTH, monthOfYear );
	        	terminalStore.calendar.set( java.util.Calendar.DAY_OF_MONTH, dayOfMonth );
	        	String date = terminalStore.getDate();
	        	terminalStore.setCurrentDate(date);
	        	dateField.setText(date);
	        }
	};
	
	static final int TIME_DIALOG = 2;
	/**
	 * Unlike the date listener, this passes no string: setCurrentTime reformats the calendar's
	 * full time after hour and minute are set.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				terminalStore.calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
				terminalStore.calendar.set(java.util.Calendar.MINUTE, minute);
				terminalStore.setCurrentTime();
				timeField.setText(terminalStore.getCurrentTime());
			}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        global = ((Global)getApplication());
        
        currentClass = global.setCurrentClass(TerminalCashManagement.class);
        
        sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        
        sm.setOnCancelListener( new SearchManager.OnCancelListener() {
			@Override
			public void onCancel() {
				// If the search was cancelled without a terminal, close this screen
				if ( terminalStore.terminalID == null || terminalStore.terminalID.length() == 0 )
					finish();
			}
        });
        
        FavManager = new TMSFavoritesManager(this);

    	// A non-null store from getTerminal() means a fetch finished before the restart, so the
    	// screen can be rebuilt without the network. A missing store, or one whose fetch never
    	// completed, starts the lookup again from the intent.
    	Object data = getLastNonConfigurationInstance();
        if (data == null || ((TerminalDataStore)data).getTerminal() == null)
        {
        	terminalStore = new TerminalDataStore();
        	this.handleSearchQuery();
        }
        else
        {
			terminalStore = (TerminalDataStore) data;
			// the kept header belongs to the old activity: inflate a new one with what was entered in it
			SparseArray<Parcelable> entered = new SparseArray<Parcelable>();
			// The order matters. Entered values are saved before the header is dropped, and header
			// is set to null so that loadTerminalData inflates a new one. The values are restored
			// only after loading, so they overwrite the defaults that loadTerminalData writes into
			// the fields. The state is keyed by view id.
			terminalStore.header.saveHierarchyState(entered);
			terminalStore.header = null;
			setContentView(R.layout.cash_management_view);		
			loadTerminalData(terminalStore.getTerminal());
			terminalStore.header.restoreHierarchyState(entered);
        }
    }
	private void handleSearchQuery()
	{
        queryIntent = this.getIntent();
        queryAction = queryIntent.getAction();
        
        // Intents with any other action do nothing here, which leaves the screen empty until a
        // search or new intent arrives.
        if (Intent.ACTION_SEARCH.equals(queryAction))
        	onSearchRequested();
        else if (Intent.ACTION_VIEW.equals(queryAction))
        	getTerminal(queryIntent);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
    		// Refetches with the current terminalID and rebuilds the whole screen in
    		// TerminalTask.onPostExecute.
    		case R.id.menu_refresh:
    			executeTask();
    			return(true);
    		case R.id.menu_favorite:
    		{
    			// The favorite label matches the header text, for example "ABCD1234 - Lobby". The
    			// parameters let the favorite reopen this screen for the same terminal.
    			String name = terminalStore.terminalID + " - " + terminalStore.terminalLocation;
    			Map<String,Object> params = new HashMap<String, Object>();
    			params.put("terminalid", terminalStore.terminalID);
    			params.put("location", terminalStore.terminalLocation);
    			FavManager.addFavorite(name, TMSFavoritesManager.FAVORITE_CASH_MANAGEMENT, params);
    			return(true);
    		}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void getTerminal(final Intent intent) {
		Uri uri = intent.getData();
			
		if (uri != null)
		{
			// The last path segment is either a bare terminal id or the combined "id - location"
			// text.
			terminalStore.terminalID = uri.getLastPathSegment();
			
			// In case the data passed was used by MyLocation use substring instead.
		   	if(terminalStore.terminalID.length() > 8)
			{
					// The id is taken as the first 8 characters, trimmed, and the location as
					// everything from index 11 on. For example, "ABCD1234 - Lobby" gives id
					// "ABCD1234" and location "Lobby". The Math.min keeps a 9- or 10-character
					// value from throwing; the location is then empty.
					terminalStore.terminalLocation = terminalStore.terminalID.substring(Math.min(11, terminalStore.terminalID.length()), terminalStore.terminalID.length());
					terminalStore.terminalID = terminalStore.terminalID.substring(0,8).trim();
			}
			else
				terminalStore.terminalLocation = "";
		}
			
		// If it's empty, we need to get it somewhere else
		if ( terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) {
			try
			{
				// Cassette values go to indices 1 to 8, matching the cassette view numbers; index
				// 0 is never set. They are applied later by loadCassettes.
				terminalStore.terminalID = intent.getStringExtra("TerminalId");
				terminalStore.terminalLocation = intent.getStringExtra("Location");
				terminalStore.cashLoadType = intent.getStringExtra("cashLoadType");
				terminalStore.cassette[1] = intent.getStringExtra("cassette1");
				terminalStore.cassette[2] = intent.getStringExtra("cassette2");
				terminalStore.cassette[3] = intent.getStringExtra("cassette3");
				terminalStore.cassette[4] = intent.getStringExtra("cassette4");
				terminalStore.cassette[5] = intent.getStringExtra("cassette5");
				terminalStore.cassette[6] = intent.getStringExtra("cassette6");
				terminalStore.cassette[7] = intent.getStringExtra("cassette7");
				terminalStore.cassette[8] = intent.getStringExtra("cassette8");
			}
			catch (Throwable t)
			{
				// If we're not doing anything, search for an id
				if ( terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) {
					// A failure while reading extras with no id found falls back to the search
					// dialog. Once an id was read, the failure is rethrown instead.
					onSearchRequested();
					return;
				}			
				else
					throw t;
			}
			
			// If that's empty too show search dialog
			if (terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) {
				onSearchRequested();
				return;
			}
		}

		// Reached only with a non-empty terminalID; every empty case has already returned.
		executeTask();
	}
	
	private void executeTask()
	{
        // Form a class with our data to be parsed as JSON
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("terminalID", terminalStore.terminalID);
        hashMap.put("userID",global.getUserID());
        hashMap.put("apiToken",global.getAuthenticationToken());
        
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        mTask = new TerminalTask();
        mTask.execute(hashMap);	
	}
	
	public Object onRetainNonConfigurationInstance()
	{
		super.onRetainNonConfigurationInstance();		
		// The retained store includes the header view, which belongs to this activity; that is why
		// onCreate inflates a replacement after a restart.
		return terminalStore;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
        // Cancelling runs each task's onCancelled, which removes its progress dialog, so none is
        // left behind the paused screen.
        if  ( mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING )
        	mTask.cancel(true);
        
        if ( mSaveTask != null && mSaveTask.getStatus() == AsyncTask.Status.RUNNING )
        	mSaveTask.cancel(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only the fetch is rerun on resume; mSaveTask is not started again here.
		if (mTask != null && mTask.isCancelled()) {
			executeTask();
		}
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
	    super.onNewIntent(intent);
	    // Replaces the stored intent so that later getIntent() calls see this one rather than the
	    // launch intent.
	    setIntent(intent);
	    
	    String queryAction = intent.getAction();
	   
	    if (Intent.ACTION_SEARCH.equals(queryAction))
	    	this.onSearchRequested();
	    else if (Intent.ACTION_VIEW.equals(queryAction)) {
	    	// A fresh store keeps the previous terminal's location, cassette values, load type and
	    	// picked date from carrying over.
	    	terminalStore = new TerminalDataStore();
	    	getTerminal(intent);
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // showDialog creates each dialog once and then reuses it. The values given here are only
	    // the first ones, and onPrepareDialog refreshes them on every later show.
	    switch (id) {
	    case DATE_DIALOG:
	        return new DatePickerDialog(this, mDateSetListener, 
	        		terminalStore.calendar.get(Calendar.YEAR),
	        		terminalStore.calendar.get(Calendar.MONTH),
	        		terminalStore.calendar.get(Calendar.DAY_OF_MONTH));
	    case TIME_DIALOG:
	    	// The false argument selects the 12-hour AM/PM picker rather than 24-hour mode.
	    	return new TimePickerDialog( this, mTimeSetListener, 
	    			terminalStore.calendar.get( Calendar.HOUR_OF_DAY ),
	    			terminalStore.calendar.get( Calendar.MINUTE ),
	    			false );
	    }
	        
	    return super.onCreateDialog(id);
	}	
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // Needed because the cached dialogs would otherwise keep the date and time they were first
	    // built with. This matters after terminalStore is replaced or the calendar changes.
	    switch (id) {
	    case DATE_DIALOG:
	    	((DatePickerDialog)dialog).updateDate(			
	        		terminalStore.calendar.get(Calendar.YEAR),
	        		terminalStore.calendar.get(Calendar.MONTH),
	        		terminalStore.calendar.get(Calendar.DAY_OF_MONTH) );
	            break;
	    case TIME_DIALOG:
	    	((TimePickerDialog)dialog).updateTime( 
	    			terminalStore.calendar.get( Calendar.HOUR_OF_DAY ),
	    			terminalStore.calendar.get( Calendar.MINUTE ) );
	    	break;
	    default:
	        super.onPrepareDialog(id, dialog);
	    }
	}
	
	/**
	 * Expects the content view to be set already. The DataSet must hold a CashManageStatus table
	 * with at least one row and a CashManageTypeList table, since both are read without null
	 * checks. CashManageDetails may be missing, and tables with other names are ignored.
	 */
	private void loadTerminalData(DataSet terminal)
	{
		MergeAdapter adapter = new MergeAdapter();
		LayoutInflater li = LayoutInflater.from(this);
		
		// Identify tables by a unique name
		DataTable cashStatus = null;
		DataTable cashTypeList = null;
		DataTable cashDetails = null;
		
        for ( DataTable table : terminal.getTables())
        {
        	String name = table.getTableName();
        	if ( name.equals("CashManageStatus"))
        		cashStatus = table;
        	else if (name.equals("CashManageTypeList"))
        		cashTypeList = table;
        	else if (name.equals("CashManageDetails"))
        		cashDetails = table;
        }
		
        // An existing header is reused, for example on the reload after a save. Values typed into
        // fields that this method does not reset stay in place.
        if (terminalStore.header == null)
        	terminalStore.header = li.inflate(R.layout.cash_management_header, null);
		        		
        TextView terminalIDLoc = (TextView)(terminalStore.header.findViewById(R.id.terminal_id_location));
        // Tapping the id/location text opens TerminalOverview for the same terminal.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the back stack rather than
        // stacking a new one.
        terminalIDLoc.setText(terminalStore.terminalID + " - " + terminalStore.terminalLocation);
        terminalIDLoc.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// Start our Terminal Overview Activity
				Intent startOverviewTerminal = new Intent(Intent.ACTION_VIEW);
				startOverviewTerminal.setClass(TerminalCashManagement.this, TerminalOverview.class);
				startOverviewTerminal.putExtra("TerminalId", terminalStore.terminalID);
				startOverviewTerminal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startOverviewTerminal);
			}
		});
        
        // Get the first cash status
        DataRow status = cashStatus.getRow(0);       
        
        NumberFormat nf = NumberFormat.getCurrencyInstance();        
        TextView balance = (TextView)terminalStore.header.findViewById(R.id.balance);
        // CurrentBalance is parsed as a double and formatted as currency for the default locale.
        // In a US locale, "1250.5" is shown as "$1,250.50" after the R.string.balance prefix.
        double number = Double.parseDouble(status.get("CurrentBalance")); 		        
		String formatted = getString(R.string.balance) + nf.format(number);
		balance.setText(formatted);
		
		// Get Types
		ArrayList<SpinnerData> list = new ArrayList<SpinnerData>();
		
		for ( int i=0; i < cashTypeList.getRows().size(); i++ )
		{
			DataRow row = cashTypeList.getRow(i);
			// Spinner items keep the table's row order. Each item carries its TypeID, which
			// saveTask sends as loadTypeID.
			int id = Integer.parseInt(row.get("TypeID"));
			String desc = row.get("TypeDesc"); 
			list.add( new SpinnerData(id, desc) );
		}
		
		ArrayAdapter<SpinnerData> types = new ArrayAdapter<SpinnerData>(this, R.layout.simple_spinner_item, list );
		types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) terminalStore.header.findViewById(R.id.cash_type);
		spinner.setAdapter(types);
		
		// cashLoadType picks a spinner position, not a TypeID. "swap" selects position 1 and any
		// other non-empty value selects position 0. An empty value is replaced by "add" with
		// position 0.
		if ( !TextUtils.isEmpty ( terminalStore.cashLoadType ) )
		{
			if ( terminalStore.cashLoadType.equals("swap") )
				spinner.setSelection(1, true);
			else
				spinner.setSelection(0, true);
		}
		else
		{
			terminalStore.cashLoadType = "add";
			spinner.setSelection(0, true);
		}

	    // Get a reference for the date field, as well as enable pop up a pop up dialogue for the date.
		dateField = (EditText) terminalStore.header.findViewById(R.id.load_date);
		// Shows the stored date, which is the moment the store was created until the user picks
		// another.
		dateField.setText(terminalStore.getCurrentDate());
		dateField.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				showDialog(DATE_DIALOG);
			}
		});
		
		timeField = (EditText) terminalStore.header.findViewById(R.id.load_time);
		timeField.setText(terminalStore.getCurrentTime());
		timeField.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				showDialog(TIME_DIALOG);
			}
		});
		
		// For example, NumOfCassettes = 3 fills cassettes 1 to 3 from the intent and enables 2 and
		// 3. Focus is linked 1 to 2 and 2 to 3. Fields that stay disabled still show any text set
		// in them, but getCassetteAmount sends 0 for them.
		int numCassettes = Integer.parseInt(status.get("NumOfCassettes"));
		loadCassettes(numCassettes);
		
		// Enable cassettes 2 to 8 up to the reported count
		for (int i = 2; i <= numCassettes && i <= 8; i++)
			enableCassette(i);
		
		Button save = (Button)terminalStore.header.findViewById(R.id.save);
		save.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				saveTask();
			}
		});

		Button cancel = (Button)terminalStore.header.findViewById(R.id.cancel);
		cancel.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The header goes in first, so it scrolls as the list's first row above the load history.
		adapter.addView(terminalStore.header);
		adapter.addAdapter( new CashDetailsListAdapter(this, R.layout.cash_management_detail, android.R.id.text1, buildArrayList(cashDetails)) );
        setListAdapter(adapter);
	}
	
	// Build a list of cash management details
	protected ArrayList<TMSTerminalCashManagementDetailData> buildArrayList(DataTable details) {
		// Each detail row becomes one history entry. A missing amount becomes NaN rather than 0,
		// so the data class can tell an absent value from a zero. A null table gives an empty
		// list.
		ArrayList<TMSTerminalCashManagementDetailData> list = new ArrayList<TMSTerminalCashManagementDetailData>();
		
		if ( details != null ) {
			for (DataRow row : details.getRows()) {
				TMSTerminalCashManagementDetailData detail = new TMSTerminalCashManagementDetailData();
				detail.type = row.get("Type");
				detail.tranDtTimString = row.get("tranDtTimString");
				detail.stmpAmt = (row.get("StmpAmt") != null) ? Double.parseDouble(row.get("StmpAmt")) : Double.NaN;
				detail.loadAmount = (row.get("LoadAmount") != null) ? Double.parseDouble(row.get("LoadAmount")) : Double.NaN;
				detail.passAmt = (row.get("PassAmt") != null) ? Double.parseDouble(row.get("PassAmt")) : Double.NaN;
				list.add(detail);
			}
		}
		
		return(list);
	}
	
	private void saveTask()
	{
        // Form a class with our data to be parsed as JSON
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // All eight cassette amounts are always sent; cassettes that are disabled or left empty
        // are sent as 0. Unlike the fetch, this request carries the API token but no userID.
        hashMap.put("terminalID", terminalStore.terminalID);
        hashMap.put("cass1Amt", getCassetteAmount(1));
        hashMap.put("cass2Amt", getCassetteAmount(2));
        hashMap.put("cass3Amt", getCassetteAmount(3));
        hashMap.put("cass4Amt", getCassetteAmount(4));
        hashMap.put("cass5Amt", getCassetteAmount(5));
        hashMap.put("cass6Amt", getCassetteAmount(6));
        hashMap.put("cass7Amt", getCassetteAmount(7));
        hashMap.put("cass8Amt", getCassetteAmount(8));
        // This is the displayed text joined by one space: the long-style date, then the
        // short-style time.
        hashMap.put("loadDateTime", getLoadDateTime());
        hashMap.put("loadTypeID", getLoadTypeID());
        hashMap.put("apiToken",global.getAuthenticationToken());
        
        mSaveTask = new TerminalSaveTask();
        mSaveTask.execute(hashMap);	
	}
	
	private final int getLoadTypeID()
	{
		Spinner spinner = (Spinner)terminalStore.header.findViewById(R.id.cash_type);
		// Returns the selected item's TypeID, not its spinner position.
		return ((SpinnerData)spinner.getSelectedItem()).id;
	}
	
	private final String getLoadDateTime()
	{
		EditText date = (EditText)terminalStore.header.findViewById(R.id.load_date);
		EditText time = (EditText)terminalStore.header.findViewById(R.id.load_time);
		return date.getText().toString() + " " + time.getText().toString();
	}
	
	/**
	 * Maps 1 to 8 onto the cassette field ids; any other number returns 0 without touching a view.
	 */
	private final int getCassetteAmount(final int cassID)
	{
		int cassette = 0;
		
		switch (cassID)
		{
			case 1:
				cassette = R.id.cassette1;
				break;
			case 2:
				cassette = R.id.cassette2;
				break;
			case 3:
				cassette = R.id.cassette3;
				break;
			case 4:
				cassette = R.id.cassette4;
				break;
			case 5:
				cassette = R.id.cassette5;
				break;
			case 6:
				cassette = R.id.cassette6;
				break;
			case 7:
				cassette = R.id.cassette7;
				break;
			case 8:
				cassette = R.id.cassette8;
				break;
				default:
					return 0;
		}
		
		EditText value = (EditText) terminalStore.header.findViewById(cassette);
		// A disabled cassette counts as 0 even if it shows text loaded from the intent.
		if(!value.isEnabled()) return 0;
		
		String text = value.getText().toString();		
		// An empty field gives 0. Text that is not a valid int, or is too large for one, makes
		// Integer.parseInt throw.
		return (text.length() != 0) ? Integer.parseInt(text) : 0;
	}

	private class TerminalDataStore
	{
        /**
         * Declared before currentDate and currentTime because their initializers format this
         * calendar. Java runs field initializers in declaration order, so moving it lower would
         * make those calls read a null calendar.
         */
        protected final Calendar calendar = Calendar.getInstance();
        protected View header;

        protected String terminalID = "";
        protected String terminalLocation = "";
		protected DataSet terminal;

		protected String cashLoadType = "";
		/**
		 * Nine slots so that cassettes can be indexed 1 to 8 directly; slot 0 stays unused.
		 */
		protected String[] cassette = new String[9];
		protected String currentDate = this.getDate();
		protected String currentTime = this.getTime();

		public TerminalDataStore () {}

		public void setTerminal(DataSet data)
		{
			terminal = data;
		}

		public DataSet getTerminal()
		{
			return(terminal);
		}

		public void setCurrentDate( String date )
		{
			currentDate = date;
		}

		public String getCurrentDate()
		{
			return( currentDate );
		}

		/**
		 * Takes no argument because the calendar already holds the picked hour and minute; only
		 * the formatted text is refreshed.
		 */
		public void setCurrentTime()
		{
			currentTime = this.getTime();
		}

		public String getCurrentTime()
		{
			return( currentTime );
		}

		// return a formatted date string for the calendar's date
		private String getDate() {
			// The Date constructor wants the year minus 1900 and a zero-based month, which
			// Calendar.MONTH already is. The time of day is dropped, so only the date part is
			// formatted.
			Date date = new Date(
					calendar.get( java.util.Calendar.YEAR ) - 1900,
					calendar.get( java.util.Calendar.MONTH ), 
					calendar.get( java.util.Calendar.DAY_OF_MONTH ));
			
			return DateFormat.getDateInstance(DateFormat.LONG).format(date);
		}

		private String getTime() {
			Date time = calendar.getTime();
			// Uses the calendar's full time with the short style, so seconds are not shown.
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(time);
		}
	}
	
	private class TerminalTask extends AsyncDataSetRequest
	{
		public TerminalTask() {
			// The request name is passed to AsyncDataSetRequest together with this activity.
			super(TerminalCashManagement.this, "GetCashManagementDetails");
		}

        @Override
        protected void onPreExecute() {
			// Display loading dialog
			showDialog(1000);
        }

		@Override
		protected void onCancelled() {
			// Removes the same dialog id shown in onPreExecute. removeDialog also discards the
			// cached dialog, unlike dismissDialog.
			removeDialog(1000);
			super.onCancelled();
		}

        protected void onPostExecute(DataSet result) {
			// Remove loading dialog
			removeDialog(1000);

			if (result == null) {
				// Without data there is nothing to show, so the screen closes after the message.
				Toast.makeText(TerminalCashManagement.this, "No Data Available to Display. Try again.", Toast.LENGTH_LONG).show();
				finish();
			} else {
				setContentView(R.layout.cash_management_view);
				// Stores the result before loading, so a restart during or after loadTerminalData
				// finds getTerminal() set and rebuilds from it in onCreate.
				terminalStore.setTerminal(result);
				loadTerminalData(result);
			}
        }
    }
	
	private class TerminalSaveTask extends AsyncDataSetRequest
	{
		public TerminalSaveTask() {
			super(TerminalCashManagement.this, "InsertCashLoad");
		}

        @Override
        protected void onPreExecute() {
			// Display saving dialog
			showDialog(1004);
        }

		@Override
		protected void onCancelled() {
			removeDialog(1004);
			super.onCancelled();
		}
        
        protected void onPostExecute(DataSet result) {
        	// Remove saving dialog
        	removeDialog(1004);
        	
        	if ( result == null )
				Toast.makeText(TerminalCashManagement.this, getString(R.string.cash_load_no_response), Toast.LENGTH_LONG).show();
			else {
				// Only the first row of the first table is read for the outcome.
				DataTable table = result.getTable(0);
				DataRow row = table.getRow(0);

				// Boolean.parseBoolean is true only for "true" in any letter case; any other
				// value, including null, takes the error branch and shows errorMsg.
				if ( Boolean.parseBoolean(row.get("isSuccess")) ) {
					Toast.makeText(TerminalCashManagement.this, getString(R.string.cash_load_inserted), Toast.LENGTH_LONG).show();
					// sent query reload
					executeTask();
				}
				else {
					String error = row.get("errorMsg");
					Toast.makeText(TerminalCashManagement.this, error, Toast.LENGTH_LONG).show();
				}
			}
        }
    }
	
	/**
	 * ArrayAdapter displays an item's toString(), so text is the visible label and id is the value
	 * sent on save.
	 */
	private class SpinnerData {
		protected String text = "N/A";
		protected int id;
		
		public SpinnerData(final int key, final String value)
		{
			id = key;
			text = value;
		}
		
		public String toString()
		{
			return text;
		}
	}
	
	private class CashDetailsListAdapter extends ArrayAdapter<TMSTerminalCashManagementDetailData>
	{
		public CashDetailsListAdapter(Context context, int resource, int textViewResourceId, List<TMSTerminalCashManagementDetailData> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		class ViewHolder {
			TextView date_time;
			TextView type;
			TextView previous_balance;
			TextView load_amount;
			TextView new_balance;
		}
		
		/**
		 * Always inflates R.layout.cash_management_detail itself. The ViewHolder stored as the tag
		 * keeps recycled rows from repeating findViewById on every bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
             ViewHolder holder;
             if (convertView == null) {
                 convertView = getLayoutInflater().inflate(R.layout.cash_management_detail, null);            
                 holder = new ViewHolder();
                 holder.date_time = (TextView) convertView.findViewById(R.id.date_time);
                 holder.type = (TextView) convertView.findViewById(R.id.type);
                 holder.previous_balance = (TextView) convertView.findViewById(R.id.previous_balance);
                 holder.load_amount = (TextView) convertView.findViewById(R.id.load_amount);
                 holder.new_balance = (TextView) convertView.findViewById(R.id.new_balance);
                 
                 convertView.setTag(holder);
             } else {
                 holder = (ViewHolder) convertView.getTag();
             }             
             
             holder.date_time.setText(getItem(position).tranDtTimString);
             holder.type.setText(getItem(position).type);
             holder.previous_balance.setText(getItem(position).getPreviousBalanceFormatted());
             holder.load_amount.setText(getItem(position).getLoadAmountFormatted());
             holder.new_balance.setText(getItem(position).getNewBalanceFormatted());

             return convertView;
		}
	}
	
	// Enable a cassette field and link its focus order with the previous one
	private void enableCassette(int i)
	{
		int cassette = 0;
		int cassettePrev = 0;

		switch (i)
		{
			case 1:
				cassette = R.id.cassette1;
				break;
			case 2:
				cassette = R.id.cassette2;
				cassettePrev = R.id.cassette1;
				break;
			case 3:
				cassette = R.id.cassette3;
				cassettePrev = R.id.cassette2;
				break;
			case 4:
				cassette = R.id.cassette4;
				cassettePrev = R.id.cassette3;
				break;
			case 5:
				cassette = R.id.cassette5;
				cassettePrev = R.id.cassette4;
				break;
			case 6:
				cassette = R.id.cassette6;
				cassettePrev = R.id.cassette5;
				break;
			case 7:
				cassette = R.id.cassette7;
				cassettePrev = R.id.cassette6;
				break;
			case 8:
				cassette = R.id.cassette8;
				cassettePrev = R.id.cassette7;
				break;
			default:
				return;
		}
		
		EditText baseView = ((EditText) terminalStore.header.findViewById(cassette));
		baseView.setEnabled(true);
		
		if(cassettePrev > 0)
		{
			baseView.setNextFocusLeftId(cassettePrev);
			baseView.setNextFocusUpId(cassettePrev);
			EditText otherView = (EditText) terminalStore.header.findViewById(cassettePrev);
			otherView.setNextFocusDownId(cassette);
			otherView.setNextFocusRightId(cassette);
		}
	}
	
	// Fill the cassette fields with amounts passed in the intent
	private void loadCassettes(int numCassettes)
	{
		for ( int i=1; i <= numCassettes; i++ ) {
			try
			{
				if ( !TextUtils.isEmpty(terminalStore.cassette[i]) && TextUtils.isDigitsOnly(terminalStore.cassette[i]) )
				{
					int id = getResources().getIdentifier("cassette" + i, "id", getPackageName());
					if (id != 0)
						((EditText) terminalStore.header.findViewById(id)).setText(terminalStore.cassette[i]);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
