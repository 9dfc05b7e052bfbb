/*
 * Shows a transaction summary report for one terminal over a start and stop date. A VIEW intent
 * supplies the terminal through a URI path segment or through extras, while a SEARCH intent or an
 * unknown terminal opens the search box. executeTask then sends the terminal ID and the two
 * long-format dates to an AsyncDataSetRequest. When the report returns, loadTerminalData rebuilds
 * a list whose first item is a header holding the terminal, the date fields and the search and
 * cancel buttons, followed by one row per summary record. All per-screen state lives in a
 * DataStore, which is handed to the next instance on a configuration change so that a report
 * already loaded is redrawn without a new request.
 */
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSTransactionSummaryData;
import com.lanleto.tms.controls.MergeAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.terminals.TerminalOverview;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransSummary extends TMSListActivity 
{	
	/**
	 * Dialog IDs passed to showDialog by the date fields; onCreateDialog and onPrepareDialog
	 * switch on them to pick the start or stop calendar.
	 */
	static final int START_DATE_DIALOG_ID = 1;
    static final int STOP_DATE_DIALOG_ID = 2;

    /**
     * Holds everything the screen needs to redraw: the last report, the cached list header, the
     * chosen date range and the terminal identity. onRetainNonConfigurationInstance returns it, so
     * it outlives the activity instance across configuration changes.
     */
    private class DataStore {
    	protected DataSet terminal;
    	
    	/**
    	 * Built lazily by loadTerminalData and reused on later loads, so its search and cancel
    	 * listeners are attached only once per store.
    	 */
    	protected View header = null;
    	
    	/**
    	 * Both calendars start at the current moment; only their year, month and day are read, by
    	 * the date getters, the dialogs and the favorite data.
    	 */
    	protected final Calendar startCalendar = Calendar.getInstance();
    	protected final Calendar stopCalendar = Calendar.getInstance();
 
    	protected String terminalID = "";
    	protected String terminalLocation = "";

    	public DataStore() {
     	}
    	
    	public void setTerminal(DataSet terminal) {
    		this.terminal = terminal;
    	}
    	
    	public DataSet getTerminal() {
    		return terminal;
    	}

    	/**
    	 * Drops the time of day by rebuilding a Date from year, month and day alone. The
    	 * deprecated constructor counts years from 1900, hence the subtraction, and takes the same
    	 * zero-based month as Calendar. The result uses the LONG date style of the default locale,
    	 * which is also the form sent with the report request.
    	 */
    	public String getDateStart() {
    		
    		@SuppressWarnings("deprecation")
			Date date = new Date(startCalendar.get(Calendar.YEAR)-1900, 
					startCalendar.get(Calendar.MONTH), 
					startCalendar.get(Calendar.DAY_OF_MONTH));
    		
    		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
    		
    		return df.format(date);
    	}

    	/**
    	 * Same conversion as getDateStart, applied to the stop calendar.
    	 */
    	public String getDateStop() {
    		
    		@SuppressWarnings("deprecation")
			Date date = new Date(stopCalendar.get(Calendar.YEAR)-1900, 
					stopCalendar.get(Calendar.MONTH), 
					stopCalendar.get(Calendar.DAY_OF_MONTH));
    		
    		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
    		
    		return df.format(date);
    	}
    }
    
    private Global global;
	private SearchManager sm;
	private EditText startDateField;
	private EditText stopDateField;
	private Intent queryIntent;
	/**
	 * Prefill text for the next search box; onSearchRequested consumes it and then clears it.
	 */
	private String queryString = "";
	private String queryAction;
	private DataStore store;
	/**
	 * The report request in flight or last started; onPause cancels it and onResume restarts it if
	 * it was cancelled.
	 */
	private Task mTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        global = (Global) getApplication();
		currentClass = global.setCurrentClass(TransSummary.class);
        
        sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        
    	// If the user dismisses the search box before any terminal is known there is nothing to
    	// show, so the screen closes.
    	sm.setOnCancelListener(new SearchManager.OnCancelListener() {
			
			@Override
			public void onCancel() {
				if(store.terminalID == null || store.terminalID.length() == 0) {
					finish();
				}
			}
		});
        
    	FavManager = new TMSFavoritesManager(TransSummary.this);

		// Non-null only after a configuration change, when it is the DataStore returned by
		// onRetainNonConfigurationInstance.
		final Object data = getLastNonConfigurationInstance();
		
		// A retained store without a report, for instance after a rotation during a load, is
		// discarded and the intent is handled again from scratch.
		if(data == null || ((DataStore) data).getTerminal() == null) {
			store = new DataStore();
			handleSearchQuery();

		} else {
			store = (DataStore) data;
			store.header = null; // a new header, whose buttons act on this screen
	        // The layout is normally set in onPostExecute, so the restored path sets it here
	        // before redrawing from the retained report.
	        setContentView(R.layout.trans_summary_list);
			loadTerminalData(store.getTerminal());
		}
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	switch(item.getItemId()) {
			
    		case R.id.menu_favorite:
    			
    			// Favorite label: when a location is known it is shown before the ID. A single-day
    			// range reads "for <date>" and a longer one reads "from <start> to <stop>".
    			String terminalString = "";
    			
    			if(TextUtils.isEmpty(store.terminalLocation)) {
		    		terminalString = store.terminalID;

	    		} else {
	    			terminalString = store.terminalLocation + " - " + store.terminalID;
	    		}
    			
    			String favName = "";

				if(store.getDateStart().equals(store.getDateStop())) {
					favName = terminalString + " for " + store.getDateStart();

				} else {
					favName = terminalString + " from " + store.getDateStart() + " to " + store.getDateStop();
				}
				    			
    			// Dates are stored as separate calendar fields in string form, with the month
    			// zero-based as Calendar keeps it. This matches the startY to stopD extras that
    			// getTerminal parses back with Calendar.set.
    			final Map<String, Object> favData = new HashMap<String, Object>();

    			favData.put("terminalid", store.terminalID);
    			favData.put("location", store.terminalLocation);
    			favData.put("startY", Integer.toString(store.startCalendar.get(Calendar.YEAR)));
    			favData.put("startM", Integer.toString(store.startCalendar.get(Calendar.MONTH)));
    			favData.put("startD", Integer.toString(store.startCalendar.get(Calendar.DAY_OF_MONTH)));
    			favData.put("stopY", Integer.toString(store.stopCalendar.get(Calendar.YEAR)));
    			favData.put("stopM", Integer.toString(store.stopCalendar.get(Calendar.MONTH)));
    			favData.put("stopD", Integer.toString(store.stopCalendar.get(Calendar.DAY_OF_MONTH)));

    			FavManager.addFavorite(favName, TMSFavoritesManager.FAVORITE_REPORT_TRANSACTION_SUMMARY, favData);
    			
    			return true;
    			
    		case R.id.menu_refresh:
    			
    	        // Reruns the report for the current intent, which onNewIntent keeps up to date. A
    	        // URI in it re-parses the terminal, and the store's current dates are kept unless
    	        // no terminal ID is known, in which case the date extras are read again.
    	        getTerminal(getIntent());
    		    return true;
    			
    		default:
    			return super.onMenuItemSelected(featureId, item);
    	}
    }
    
    /**
     * Decides the first step from the launching intent: SEARCH opens the search box and VIEW loads
     * the terminal it names; any other action does nothing here.
     */
    private void handleSearchQuery() {
    	
        queryIntent = getIntent();
        queryAction = queryIntent.getAction();

        if(Intent.ACTION_SEARCH.equals(queryAction)) {
            onSearchRequested();
        	
        } else if (Intent.ACTION_VIEW.equals(queryAction)) {
	        getTerminal(queryIntent);
        }    	
    }
    
    @Override
    public boolean onSearchRequested() {
    	// A pending queryString opens the search box prefilled with it, as a local search with the
    	// text not selected. It is then cleared, so the next request falls back to the default
    	// behaviour.
    	if(!TextUtils.isEmpty(queryString)) {
        	startSearch(queryString, false, null, false);
        	queryString = "";
        	return true;

    	} else {
        	return super.onSearchRequested();
    	}
    }

    /**
     * Resolves the terminal and dates from an intent. It then starts the report request or, when
     * no terminal ID can be found, opens the search box.
     */
    private void getTerminal(final Intent intent) {
 	   
    	Uri data = null;

    	// getData is wrapped in a try, so a failure there is logged and treated as no URI.
    	try {          
    		data = intent.getData();
    		
    	} catch(Exception e) {
    		e.printStackTrace();
    	}

        if(data != null) {
    		store.terminalID = data.getLastPathSegment();
    		// the path segment is "<8 char id> - <location>"
    		if(store.terminalID.length() > 8) {
    			// Worked example: "ABCD1234 - Main St" gives location "Main St" from index 11 (8
    			// ID characters plus " - ") and ID "ABCD1234". A segment of 9 or 10 characters
    			// yields an empty location, and one of 8 or fewer is taken whole as the ID.
    			store.terminalLocation	= store.terminalID.substring(Math.min(11, store.terminalID.length()), store.terminalID.length());
    			store.terminalID		= store.terminalID.substring(0, 8).trim();
    		} else {
    			store.terminalLocation	= "";
    		}
        }

    	// With no ID from the URI, the terminal and optional dates come from extras. A missing
    	// date extra leaves that calendar field unchanged.
    	if(store.terminalID == null || store.terminalID.length() == 0) {
            try {
	            store.terminalID = intent.getStringExtra("TerminalId");
	            store.terminalLocation = intent.getStringExtra("Location");

	            final String startY = intent.getStringExtra("startY");
	            if(startY != null) store.startCalendar.set(Calendar.YEAR, Integer.parseInt(startY));

            	final String startM = intent.getStringExtra("startM");
            	if(startM != null) store.startCalendar.set(Calendar.MONTH, Integer.parseInt(startM));

            	final String startD = intent.getStringExtra("startD");
            	if(startD != null) store.startCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(startD));

	            final String stopY = intent.getStringExtra("stopY");
	            if(stopY != null) store.stopCalendar.set(Calendar.YEAR, Integer.parseInt(stopY));

            	final String stopM = intent.getStringExtra("stopM");
            	if(stopM != null) store.stopCalendar.set(Calendar.MONTH, Integer.parseInt(stopM));

            	final String stopD = intent.getStringExtra("stopD");
            	if(stopD != null) store.stopCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(stopD));

            } catch(final Exception e) {
            	e.printStackTrace();

            } finally {
        	    // This runs even when a number fails to parse, so dates set before the bad extra
        	    // stay applied and the request still starts if an ID was read. With no ID, the
        	    // QueryLocation extra prefills the search box.
        	    if(store.terminalID == null || store.terminalID.length() == 0) {
            	   queryString = intent.getStringExtra("QueryLocation");
        	       onSearchRequested();

        	    } else {
        	       executeTask();
        	    }
            }
    	} else {
    		executeTask();
    	}
    }

    /**
     * Used by the header's search button: reruns the report with the terminal and dates already in
     * the store, which the date pickers may have changed.
     */
    private void getTerminal() {
    	executeTask();
    }
    
    /**
     * Starts a fresh Task each time, since an AsyncTask instance can run only once; the request
     * receives the ID and both dates as formatted by DataStore.
     */
    private void executeTask() {
		final HashMap<String, String> terminalParams = new HashMap<String, String>();
		
		terminalParams.put("terminalID", store.terminalID);
		terminalParams.put("startDate", store.getDateStart());
		terminalParams.put("stopDate", store.getDateStop());

  		mTask = new Task();
		mTask.execute(terminalParams);
	}
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        // Hands the store, including the loaded report and the header view, to the next instance;
        // onCreate picks it up through getLastNonConfigurationInstance.
        return store;
    }    

    @Override
    public void onPause() {
    	super.onPause();
    	
    	// A running load is cancelled with interruption when the screen leaves the foreground;
    	// Task.onCancelled then removes the progress dialog.
    	if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) { 
    		mTask.cancel(true);
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Restarts a load that onPause cancelled, using the store's current terminal and dates.
    	if(mTask != null && mTask.isCancelled()) {
    		executeTask();
    	}
    }

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
	    // Replaces the stored intent so that later getIntent calls, such as the one behind the
	    // refresh menu item, see the new one.
	    setIntent(intent);

	    final String action = intent.getAction();
	    
	    if(Intent.ACTION_SEARCH.equals(action)) {
	    	onSearchRequested();

		} else if(Intent.ACTION_VIEW.equals(action)) {
			// A new VIEW starts from a fresh store, so the dates reset to the current date and the
			// header is rebuilt for the new terminal.
			store = new DataStore();
	        getTerminal(intent);
		}
	}

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Called once per ID, on first show. The dialog is then cached, so onPrepareDialog resyncs
        // it to the store before each later show.
        switch (id) {
            case START_DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                            mStartDateSetListener,
                            store.startCalendar.get(Calendar.YEAR),
                            store.startCalendar.get(Calendar.MONTH),
                            store.startCalendar.get(Calendar.DAY_OF_MONTH));

            case STOP_DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                            mStopDateSetListener,
                            store.stopCalendar.get(Calendar.YEAR),
                            store.stopCalendar.get(Calendar.MONTH),
                            store.stopCalendar.get(Calendar.DAY_OF_MONTH));
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case START_DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(store.startCalendar.get(Calendar.YEAR),
                							   		   store.startCalendar.get(Calendar.MONTH),
                							   		   store.startCalendar.get(Calendar.DAY_OF_MONTH));
                break;

            case STOP_DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(store.stopCalendar.get(Calendar.YEAR),
                							   		   store.stopCalendar.get(Calendar.MONTH),
                							   		   store.stopCalendar.get(Calendar.DAY_OF_MONTH));
                break;

            default:
            	super.onPrepareDialog(id, dialog);
            	break;
        }
    }

    /**
     * Writes the picked date into the start calendar and echoes it in the header field; no request
     * is made until the search button is pressed.
     */
    private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            store.startCalendar.set(Calendar.YEAR, year);
            store.startCalendar.set(Calendar.MONTH, monthOfYear);
            store.startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String value = store.getDateStart();
            startDateField.setText(value);
        }
    };
    
    /**
     * Stop-date counterpart of mStartDateSetListener.
     */
    private DatePickerDialog.OnDateSetListener mStopDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            store.stopCalendar.set(Calendar.YEAR, year);
            store.stopCalendar.set(Calendar.MONTH, monthOfYear);
            store.stopCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String value = store.getDateStop();
            stopDateField.setText(value);
        }
    };
    
	/**
	 * Requests the GetTerminalTransactionSummaryReport data set for the parameters given to
	 * execute, and swaps the screen to the report once it arrives.
	 */
	private class Task extends AsyncDataSetRequest {

		public Task() {
			super(TransSummary.this, "GetTerminalTransactionSummaryReport");
		}

		// dialog 1000 is the progress dialog shown while the report loads
		@Override
		protected void onPreExecute() {
			showDialog(1000);
		}
	
	    @Override
	    protected void onCancelled(){
	    	removeDialog(1000);
	    	super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(final DataSet result) {
			removeDialog(1000);

	        setContentView(R.layout.trans_summary_list);
		    // The result is kept in the store so that a configuration change can redraw it without
		    // another request.
		    store.setTerminal(result);
			loadTerminalData(result);
		}
	}

    /**
     * Builds the list from a report: a header row, followed by one row per record when the report
     * holds a TransactionSummary table. A null data set still shows the header, so the user can
     * change the dates or search again.
     */
    private void loadTerminalData(DataSet data) {
		
		final MergeAdapter adapter = new MergeAdapter();
		DataTable table = null;
		
	    LayoutInflater inflater = LayoutInflater.from(this);
	    
	    // The header is kept in the store and built only once, and its search and cancel listeners
	    // go with it. The texts and listeners below are reapplied on every load.
	    if(store.header == null) {
	    	store.header = inflater.inflate(R.layout.trans_summary_list_header, null);
	    	
			store.header.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getTerminal();
				}
			});

			store.header.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	    }

		if(data != null) {
			// If several tables carry this name, the last one wins; a report without it leaves
			// table null.
			for(DataTable d : data.getTables()){
				if(d.getTableName().equals("TransactionSummary")) {
					table = d;
				}
			}
		}
		
		if(table != null) {
	        // The first row refreshes the terminal ID and location from the report, overriding
	        // what the intent supplied.
	        DataRow tableRow = table.getRow(0);
	        store.terminalID = tableRow.getValue("TerminalID");
	        store.terminalLocation = tableRow.getValue("LocationName");
        }

		TextView terminalIDLocationView = (TextView)store.header.findViewById(R.id.terminal_id_location);
		
		if(store.terminalLocation != null && store.terminalLocation.length() > 0) {
			terminalIDLocationView.setText(store.terminalID + " - " + store.terminalLocation);
			
		} else {
			terminalIDLocationView.setText(store.terminalID);
		}
		
		// Tapping the terminal label opens its overview; CLEAR_TOP reuses an overview already in
		// the back stack by closing the screens above it.
		terminalIDLocationView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	Intent listViewIntent = new Intent(Intent.ACTION_VIEW);
		    	listViewIntent.setClass(TransSummary.this, TerminalOverview.class);
				listViewIntent.putExtra("TerminalId", store.terminalID);
				listViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   			startActivity(listViewIntent);
		    }
		});
		
		// The date fields are reassigned on every load because the date-set listeners write
		// through these references.
		startDateField = (EditText)store.header.findViewById(R.id.start_date);
		startDateField.setText(store.getDateStart());
		startDateField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(START_DATE_DIALOG_ID);
			}
		});
		
		stopDateField = (EditText)store.header.findViewById(R.id.stop_date);
		stopDateField.setText(store.getDateStop());
		stopDateField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(STOP_DATE_DIALOG_ID);
			}
		});
		
		// The header goes first in the merged adapter, so it scrolls with the report rows.
		adapter.addView(store.header);

		if(table != null) {
			adapter.addAdapter(buildTransactionsAdapter(table));
		}

		setListAdapter(adapter);
	}

    /**
     * Converts each row of the table into a TMSTransactionSummaryData. The first six values are
     * trimmed, while dispensed and surcharged are copied as given.
     */
    private ListAdapter buildTransactionsAdapter(DataTable table) {
		
        ArrayList<DataRow> tableRows = table.getRows();
        
        ArrayList<TMSTransactionSummaryData> resultTransactions = new ArrayList<TMSTransactionSummaryData>();
        
        for ( DataRow row : tableRows ) {
        	TMSTransactionSummaryData tran = new TMSTransactionSummaryData();
        	tran.approvedWD = row.getValue("totalAppWD").trim();
        	tran.surchargedWD = row.getValue("totalSchgedWD").trim();
        	tran.approvedOther = row.getValue("totalAppOther").trim();
        	tran.denied = row.getValue("totalDenied").trim();
        	tran.reversed = row.getValue("Reversed").trim();
        	tran.totalTrans = row.getValue("totalTranactions").trim();
        	tran.dispensed = row.getValue("totalDispensed");
        	tran.surcharged = row.getValue("totalSurcharged");
        	resultTransactions.add(tran);
        }

        return new TranSummaryListAdapter(TransSummary.this,
					                      R.layout.trans_summary_list,
					                      R.layout.trans_summary_list_item_formatted,
					                      resultTransactions);
	}
    
    private class TranSummaryListAdapter extends ArrayAdapter<TMSTransactionSummaryData> {
    	
        public TranSummaryListAdapter(Context context,
        					 		  int resource,
                                      int textViewResourceId,
                                      List<TMSTransactionSummaryData> transTypeObjects) {
            super(context, resource, textViewResourceId, transTypeObjects);
        }

        /**
         * Recycles convertView when one is offered. A new row is inflated and its TextViews are
         * looked up once, then cached in a ViewHolder set as the view's tag; later reuses just
         * read the holder back.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.trans_summary_list_item_formatted, null);
				
				holder = new ViewHolder();
				
				holder.approved_wd = (TextView) convertView.findViewById(R.id.approved_wd);
				holder.surcharged_wd = (TextView) convertView.findViewById(R.id.surcharged_wd);
				holder.approved_other = (TextView) convertView.findViewById(R.id.approved_other);
				holder.denied = (TextView) convertView.findViewById(R.id.denied);
				holder.reversed = (TextView) convertView.findViewById(R.id.reversed);
				holder.total_trans = (TextView) convertView.findViewById(R.id.total_trans);
				holder.dispensed = (TextView) convertView.findViewById(R.id.dispensed);
				holder.surcharged = (TextView) convertView.findViewById(R.id.surcharged);
				
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.approved_wd.setText(getItem(position).getApprovedWD());
			holder.surcharged_wd.setText(getItem(position).getSurchargedWD());
			holder.approved_other.setText(getItem(position).getApprovedOther());
			holder.denied.setText(getItem(position).getDenied());
			holder.reversed.setText(getItem(position).getReversed());
			holder.total_trans.setText(getItem(position).getTotalTrans());
			holder.dispensed.setText(getItem(position).getDispensed());
			holder.surcharged.setText(getItem(position).getSurcharged());
			
			return convertView;
        }
        
        /**
         * Per-row cache of the item layout's text views, one for each TMSTransactionSummaryData
         * field shown.
         */
        class ViewHolder {
    		TextView approved_wd;
    		TextView surcharged_wd;
    		TextView approved_other;
    		TextView denied;
    		TextView reversed;
    		TextView total_trans;
    		TextView dispensed;
    		TextView surcharged;
    	}
	}
}
