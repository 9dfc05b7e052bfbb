/*
 * Shows the ACH summary report for one account on a chosen date. The account ID and description
 * come from the last path segment of the launching intent's data URI or from its extras; if
 * neither has them, the search UI opens instead. ACHTask then requests the report using the
 * account and the stored date. DataStore keeps the result, the header view, the calendar and the
 * date, and is handed across configuration changes so a rotated screen rebuilds the list without a
 * new request. loadACHData shows the header (date field, search and cancel buttons) followed by
 * one text entry per row of the "ACHSummary" table.
 */
package com.lanleto.tms.reports;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ACHSummary extends TMSListActivity
{
	private SearchManager sm;
	private String queryAction;
	private Intent queryIntent;
	private EditText dateField;

	/**
	 * Holds everything that must survive a configuration change; it is returned from
	 * onRetainNonConfigurationInstance and picked up again in onCreate.
	 */
	private DataStore store;
    
    static final int DATE_DIALOG_ID = 1;
    
	private Global global;
	/**
	 * An empty account ID means no account has been chosen yet; closing search in that state
	 * finishes the screen.
	 */
	private String accountID = "";
	private String achDescription = "";
	private ACHTask mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(ACHSummary.class);
		
		// Obtain a reference to the SearchManager
		sm = (SearchManager) getSystemService(SEARCH_SERVICE);
		// Cancelling search with no account leaves nothing to show, so the activity closes.
		sm.setOnCancelListener(new SearchManager.OnCancelListener() 
		{
			public void onCancel() 
			{
				if (accountID == null || accountID.length() == 0)
					finish();
			}
		});

		FavManager = new TMSFavoritesManager(this);
		
		final Object data = getLastNonConfigurationInstance();
		// A retained store that holds no result counts as a fresh start, so the intent is parsed
		// and the request is sent again.
		if (data == null || ((DataStore) data).getTerminal() == null) 
		{
			store = new DataStore();
			handleSearchQuery();
		} 
		else 
		{
			store = (DataStore) data;
			accountID = store.accountID;
			achDescription = store.achDescription;
			store.header = null; // a new header, whose buttons act on this screen
			setContentView(R.layout.ach_summary_list);
			loadACHData(store.getTerminal());
		}
	}
	
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item)
	{
		switch (item.getItemId()) 
		{			
			case R.id.menu_favorite:
				
				// The account ID and description are saved under these keys so that opening the
				// favorite can rebuild the same report.
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("achAccountID", accountID);
				map.put("achAccountDescription", achDescription);
				this.FavManager.addFavorite(achDescription, TMSFavoritesManager.FAVORITE_REPORT_ACH_SUMMARY,  map);
				return true;
				
			case R.id.menu_refresh:
				// Re-reads the current intent, which onNewIntent keeps up to date through
				// setIntent, and requests the report again.
				getAccountID(getIntent());
				return true;
				
				
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

    private void handleSearchQuery() 
    {
    	queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) 
		{
			onSearchRequested();
		} 
		else if (Intent.ACTION_VIEW.equals(queryAction)) 
		{
			this.getAccountID(queryIntent);
		}
    }
    
    private void getAccountID(final Intent intent)
    {    	
		final Uri uriData = intent.getData();
		if (uriData != null)
		{
			// the last path segment has the form "<account id> - <description>"
			accountID = uriData.getLastPathSegment();
			// For "12345 - Main Store" the hyphen is at index 6, so the description starts at
			// index 8 ("Main Store") and the ID is the characters before index 5 ("12345"). The
			// format requires a space on each side of the hyphen.
			int iHyphen = accountID.indexOf("-");
			if (iHyphen > -1)
			{
				achDescription = accountID.substring(iHyphen+2, accountID.length());
				accountID = accountID.substring(0, iHyphen-1).trim();
			}
			else
			{
				achDescription = "";
			}
		}
		
		// If the URI is missing or gave no ID, the "AccountId" and "AccountName" extras are used
		// instead; if the URI is absent, accountID keeps its earlier value.
		if (accountID == null || accountID.length() == 0)
		{
			try
			{
				accountID = intent.getStringExtra("AccountId");
				achDescription = intent.getStringExtra("AccountName");
			}
			catch (Throwable e)
			{
				// A failure while reading extras is rethrown only if an ID was already read;
				// otherwise the user is sent to search.
				if (accountID != null && accountID.length() != 0)
					throw e;
				onSearchRequested();
				return;
			}
			if (accountID == null || accountID.length() == 0)
			{
				onSearchRequested();
				return;
			}
		}
		executeTask();
    }
    
    /**
     * Used by the header's search button: it sends the request again for the current account and
     * the stored date without reading the intent.
     */
    private void getAccountID()
    {
    	executeTask();
    }
    
	private void executeTask()
	{
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("accountID",accountID);
		// The date is sent as the long-style string that DataStore formats, not as a Calendar or a
		// number.
		params.put("summaryDate", store.getCurrentDate());
		mTask = new ACHTask();
		mTask.execute(params);
	}

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// The current account is copied into the store so that onCreate can restore it after the
		// configuration change.
		super.onRetainNonConfigurationInstance();
		
		store.accountID = accountID;
		store.achDescription = achDescription;
		return store;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// cancel the request if it's still running
        if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
        	mTask.cancel(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// run the request again if onPause cancelled it
		if (mTask != null && mTask.isCancelled())
			executeTask();
	}
	
	@Override
	protected void onNewIntent (final Intent intent)
	{
		super.onNewIntent(intent);
		
		// Replaces the activity's intent so that a later refresh parses this new intent and not
		// the launching one.
		setIntent(intent);
		
		final String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) 
		{
			onSearchRequested();
		} 
		else if (Intent.ACTION_VIEW.equals(action))
		{
			// A new store resets the date to today and drops the old result and header before the
			// new account is loaded.
			store = new DataStore();
			this.getAccountID(intent);
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) 
    {
        switch (id) 
        {
        case DATE_DIALOG_ID:
            // The picker starts at the date held in store.calendar.
            return new DatePickerDialog(this, mDateSetListener, store.calendar.get(Calendar.YEAR), store.calendar.get(Calendar.MONTH), store.calendar.get(Calendar.DAY_OF_MONTH));
        }
        return super.onCreateDialog(id);
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        switch (id) 
        {
        // A created dialog is reused, so its date is set again from the store each time it is
        // shown.
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(store.calendar.get(Calendar.YEAR), store.calendar.get(Calendar.MONTH), store.calendar.get(Calendar.DAY_OF_MONTH));
            break;
        default:
        	super.onPrepareDialog(id, dialog);
        	break;
        }
    }
	
    // updates the date we display in the TextView
    private void updateDate() 
    {
    	//get the date
    	String date = store.getDate();
    	// Only records the date for the next request; the report is fetched again when the search
    	// button is pressed.
    	store.setCurrentDate(date);
        dateField.setText(date);
    }
    
    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) 
        {
        	// Calendar months are zero-based, matching the monthOfYear that DatePicker passes in,
        	// so no conversion is needed.
        	store.calendar.set(Calendar.YEAR, year);
        	store.calendar.set(Calendar.MONTH, monthOfYear);
        	store.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDate();
        }
    };
	
	private void loadACHData(final DataSet dsACH)
	{
		final MergeAdapter adapter = new MergeAdapter();
		// Build the header
		final LayoutInflater inflater = LayoutInflater.from(this);
		
		// A header kept in the store is reused as it is; a new one is inflated and wired only when
		// the store has none, as after rotation.
		if (store.header == null) 
		{
			store.header = inflater.inflate(R.layout.ach_summary_list_header, null);
			store.header.findViewById(R.id.search).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view) 
				{
					getAccountID();
				}
			});
			store.header.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view) 
				{
					finish();
				}
			});
		}

		DataTable dtACH = null;
		if (dsACH != null)
		{
			//use the table named "ACHSummary"
		    final ArrayList<DataTable> alTables = dsACH.getTables();
			// If more than one table has this name, the last one wins; with none, or with a null
			// result, only the header is shown.
			for (DataTable dt : alTables)
		    {
		    	if (dt.getTableName().equals("ACHSummary"))
		    		dtACH = dt;
		    }
		}
		
		final TextView textHeader = (TextView)store.header.findViewById(R.id.terminal_id_location);
		// An empty description leaves the header's text as the layout defines it.
		if (achDescription != null && achDescription.length() > 0)
				textHeader.setText(achDescription);

		// dateField is re-bound to this header on each load, so updateDate writes to the field
		// that is on screen.
		dateField = (EditText)store.header.findViewById(R.id.date);
		dateField.setText(store.getCurrentDate());
		dateField.setOnClickListener(new TextView.OnClickListener()
		{
			public void onClick(View v) 
			{
				showDialog(DATE_DIALOG_ID);
			}
			
		});

		// The header always comes first in the merged list, followed by the transactions if any.
		adapter.addView(store.header);
		
		if (dtACH != null) 
		{	
			adapter.addAdapter(buildTransactionsAdapter(dtACH));
		}
			
		this.setListAdapter(adapter);
	}
	
	private ListAdapter buildTransactionsAdapter(final DataTable dtACHData) 
	{
		ArrayList<DataRow> alData = dtACHData.getRows();
		
		ArrayList<String> alTransactions = new ArrayList<String>();
		for (DataRow dr : alData)
		{
			// Builds one multi-line string per row; the tabs line up the labels. Cash, Surcharge
			// and Total are parsed as doubles and formatted in the default locale's currency, so
			// "1234.5" becomes "$1,234.50" in a US locale.
			alTransactions.add (getString(R.string.account_name_label) + "\n" + dr.getValue("AccountName").trim() + "\n\n" + 
					getString(R.string.routing_label) + "\t" + dr.getValue("ABA") + "\n" + 
					getString(R.string.account_label) + "\t" + dr.getValue("AccountNumber").trim() + "\n" +
					getString(R.string.vault_cash_label2) + "\t" + NumberFormat.getCurrencyInstance().format(Double.parseDouble(dr.getValue("Cash"))) + "\n" +
					getString(R.string.other_label) + "\t\t\t" + NumberFormat.getCurrencyInstance().format(Double.parseDouble(dr.getValue("Surcharge"))) + "\n" +
					getString(R.string.total_label) + "\t\t\t" + NumberFormat.getCurrencyInstance().format(Double.parseDouble(dr.getValue("Total")))); 
		}		

		return new ArrayAdapter<String>(this, R.layout.ach_summary_list_item, alTransactions);
	}

	
	private class ACHTask extends AsyncDataSetRequest
	{
		public ACHTask() 
		{
			super(ACHSummary.this,"GetACHSummaryReport");
		}

		@Override
		protected void onPreExecute()
		{
			showDialog(1000);
		}

		@Override
		protected void onCancelled()
		{
			removeDialog(1000);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DataSet result)
		{
			ACHSummary.this.removeDialog(1000);
			ACHSummary.this.setContentView(R.layout.ach_summary_list);
			// The result is stored even when it is null, so a later rotation treats a failed
			// request as a fresh start.
			store.setTerminal(result);
			loadACHData(result);
		}
	}
	
	private class DataStore 
	{
		protected DataSet terminal;
		protected View header = null;
		protected String accountID = "";
		protected String achDescription = "";
		/**
		 * Starts at the current moment and is declared before currentDate, so getDate reads an
		 * initialized calendar when the field initializer runs.
		 */
		protected final Calendar calendar = Calendar.getInstance();
		protected String currentDate = getDate();
		
		public DataStore()
		{
				
		}

		public void setTerminal(final DataSet ds)
		{
			terminal = ds;
		}
		
		public DataSet getTerminal()
		{
			return terminal;
		}
		
		public void setCurrentDate (final String _currentDate)
		{
			currentDate = _currentDate;
		}
		
		public String getCurrentDate()
		{
			return currentDate;
		}
		
		public String getDate()
		{
			// The Date constructor takes the year minus 1900 and a zero-based month, which is why
			// the year is offset and the month is used unchanged.
			Date date = new Date(calendar.get(Calendar.YEAR)-1900, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			// The long date style depends on the default locale, and this exact string is sent to
			// the server as summaryDate.
			return java.text.DateFormat.getDateInstance(DateFormat.LONG).format(date);
		}

	}
}
