/*
 * Shows a paged terminal status report that can be filtered by partner and reporting group and
 * sorted by one of seven options. On a view intent it first fetches setup data through a
 * background Task. It fills three header spinners from that data, then requests page one of the
 * report. Later pages come from TerminalStatusAdapter, which makes its own SOAP call when the list
 * is scrolled to its end. The methodName field chooses which remote method the next Task or append
 * call uses, so it has to be set before a Task is built. The header view, page counter, data sets
 * and rows on screen live in CurrentData, which is handed back through
 * onRetainNonConfigurationInstance so a recreated activity can reuse them.
 */
package com.lanleto.tms.reports;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSSpinnerData;
import com.lanleto.tms.common.TMSTerminalStatusData;
import com.lanleto.tms.controls.EndlessAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataSetResponse;
import com.lanleto.tms.data.DataSetResult;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.security.ReLogin;
import com.lanleto.tms.terminals.TerminalOverview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.kdom.Element;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class TerminalStatus extends TMSListActivity {

    /**
     * Rows asked for per page, taken from the "pref_results_load" preference. It also decides
     * whether more pages exist: a page with fewer rows than this turns appending off. Because it
     * is static, every instance shares the last value read.
     */
    private static int resultSize;
    /**
     * Latest background request. onPause cancels it while it runs, and onResume starts the same
     * kind of request again when it was cancelled.
     */
    private Task mTask;
    private Global global;
    protected CurrentData currentData;
    private int contentViewId;
    private int rowResourceId;
    /**
     * "0" means no partner filter. It goes with the "All Partners" spinner entry and sets
     * usePartnerFilter to false.
     */
    private String partner = "0";
    private String reporting = "0";
    /**
     * Server sort expression picked by getSortOption. An empty string means no sort was chosen.
     */
    private String sortOption = "";
    private boolean useReportingFilter = false;
    private boolean usePartnerFilter = false;
    /**
     * Name of the remote SOAP method. The Task constructor reads it when the Task is built,
     * onPostExecute reads it again to pick its branch, and cacheInBackground uses it for the
     * paging call.
     */
    private String methodName;
    private Intent queryIntent;
    private String queryAction;
    /**
     * Sort spinner position as a string, such as "4". It is seeded from the intent and later
     * refreshed from the spinner, so favorites can store a position rather than a sort expression.
     */
    private String requestedSortOrder = null;
    private String requestedReporting = null;
    /**
     * Spinner position of the requested reporting group, counting the "All" entry as 0. It stays
     * 0, which leaves the default selected, when nothing matches.
     */
    private int requestedReportingPos = 0;
    private String requestedPartner = null;
    private int requestedPartnerPos = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every field set below must be in place before handleSearchQuery or the retained path
        // runs, since both read them.
        super.onCreate(savedInstanceState);

        global = (Global)getApplication();
        currentClass = global.setCurrentClass(TerminalStatus.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
			// A stored value that is not a number makes parseInt throw, and the page size falls
			// back to 25.
			resultSize = Integer.parseInt(prefs.getString("pref_results_load", "25"));
		} catch (Exception e) {
			resultSize = 25;
		}
        methodName = "GetTerminalStatusReport";
        contentViewId = R.layout.terminal_status;
        rowResourceId = R.layout.terminal_status_row_formatted;
        FavManager = new TMSFavoritesManager(this);

        // get ref to retained object, if the activity was recreated
        final Object ref = getLastNonConfigurationInstance();

        // set content view
        setContentView(contentViewId);

        // init or retrieve retained object
        if (ref == null || ((CurrentData)ref).resultSet == null){
        	// create object if object was destroyed or its report had not come
        	currentData = new CurrentData();
        	// A fresh state object is created, so the header, spinners and the first request all
        	// come from handleSearchQuery.
        	handleSearchQuery();
        } else {
        	// otherwise load previous data
        	currentData = (CurrentData)ref;
        	setListListener();
        	try {
				// The header is added before setListAdapter, which ListView needs on older
				// platform versions.
				getListView().addHeaderView(currentData.header);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	// The adapter constructor stores the reused list back into currentData and turns
        	// appending off if that list is shorter than one page.
        	setListAdapter(new TerminalStatusAdapter(currentData.getArrayAdapter()));
        }
    }
    
    private void setListListener() {
    	// setup click handler for the display button
        Button display = (Button)currentData.header.findViewById(R.id.display);
        // resetPage sets the counter to 0, so getTerminalStatuses asks for page 1 with the current
        // spinner choices.
        display.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentData.resetPage();
				getTerminalStatuses();
			}
		});
        
        // add click handler for item click
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Position 0 is the header, and getItemAtPosition gives the header's data object
				// there, which is null after addHeaderView(View). The null check skips it, so only
				// report rows open TerminalOverview.
				if (position >= 0) {
					try {
						TMSTerminalStatusData item = (TMSTerminalStatusData)a.getItemAtPosition(position);
						if (item != null){
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setClass(TerminalStatus.this, TerminalOverview.class);
							i.putExtra("TerminalId", item.terminalID);
							startActivity(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
        	
		});
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The search entry is taken out of the menu each time it is prepared for this screen.
    	menu.removeItem(R.id.menu_search);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * A search intent opens the search dialog, and a view intent starts loading setup data. Any
     * other action loads nothing and leaves the list empty.
     */
    private void handleSearchQuery() {

		queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		// show search dialog for search intents, otherwise load setup data
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearchRequested();

		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			getSetupData(queryIntent);

		}
	}
    
	/**
	 * When the spinner has no selection, for example before setup data arrives, getSelectedItem
	 * returns null and reading its id throws. The catch then falls back to "0", meaning all
	 * groups.
	 */
	private void getReportingGroup() {
		try {
			Spinner reportingGroup = (Spinner)currentData.header.findViewById(R.id.reporting_group);
			TMSSpinnerData record = (TMSSpinnerData)reportingGroup.getSelectedItem();
			this.reporting = record.id;
		} catch (Exception e) {
			e.printStackTrace();
			this.reporting = "0";
		}
		
    	// The filter flag is sent together with the ID, so the server receives "0" with the flag
    	// off for "All Reporting Groups".
    	if (this.reporting.equals("0")) {
    		this.useReportingFilter = false;
    	} else {
    		this.useReportingFilter = true;
    	}    	
    }
    
    /**
     * Works the same way as getReportingGroup, but for the partner spinner and the partner filter
     * flag.
     */
    private void getPartner() {
    	try {
	   	 	Spinner partners = (Spinner) currentData.header.findViewById(R.id.partner);
	   	 	TMSSpinnerData partnerRecord = (TMSSpinnerData)partners.getSelectedItem();
	   	 	this.partner = partnerRecord.id;
    	} catch (Exception e) {
    		e.printStackTrace();
   	 		this.partner = "0";
    	}
    	
    	if (this.partner.equals("0")) {
   	 		this.usePartnerFilter = false;
    	} else {
    		this.usePartnerFilter = true;
    	}
   	 	
    }
    
    private void getSortOption() {
   	 	try {
	   	 	Spinner sort_options = (Spinner) currentData.header.findViewById(R.id.sort_options);
	   	 	// getSelectedItemPosition returns -1 when nothing is selected. That value reaches the
	   	 	// default case, giving an empty sort, while requestedSortOrder becomes "-1".
	   	 	int choice = sort_options.getSelectedItemPosition();
	   	 	requestedSortOrder = Integer.toString(choice);
	   	 	// Positions 0 to 6 follow the order of the status_report_sort_options array. For
	   	 	// example, position 4 gives "LocationName DESC" and requestedSortOrder "4".
	   	 	switch(choice) {
		   	 	case 0:
		   	 		this.sortOption = "";
		   	 		break;
		   	 	case 1:
		   	 		this.sortOption = "TerminalID ASC";
		   	 		break;
		   	 	case 2:
		   	 		this.sortOption = "TerminalID DESC";
		   	 		break;
		   	 	case 3:
		   	 		this.sortOption = "LocationName ASC";
		   	 		break;
		   	 	case 4:
		   	 		this.sortOption = "LocationName DESC";
		   	 		break;
		   	 	case 5:
		   	 		this.sortOption = "CashBalance ASC";
		   	 		break;
		   	 	case 6:
		   	 		this.sortOption = "CashBalance DESC";
		   	 		break;
		   	 	default:
		   	 		this.sortOption = "";
   	 			break;
	   	 	}
   	 	} catch (Exception e) {
   	 		e.printStackTrace();
   	 		this.sortOption = "";
   	 		requestedSortOrder = "0";
   	 	}
    }
    
    /**
     * Reads all three spinners into fields, then sends them as request parameters.
     * cacheInBackground builds the same parameter set for later pages.
     */
    private void getTerminalStatuses() {
    	// get lookup values
    	getReportingGroup();
    	getPartner();
    	getSortOption();
    	
    	Map<String, Object> requestedParams = new HashMap<String, Object>();
        requestedParams.put("partnerID", this.partner);
        requestedParams.put("reportingGroupID", this.reporting);
        requestedParams.put("sortOption", this.sortOption);
        // getNextPage increments before it returns, so after resetPage this sends page 1.
        requestedParams.put("pageNumber", currentData.getNextPage());
        requestedParams.put("numOfResults", resultSize);
        requestedParams.put("usePartnerIDFilter", this.usePartnerFilter);
        requestedParams.put("useReportGroupFilter", this.useReportingFilter);
        
        // Set before new Task(), because the Task constructor captures the method name at that
        // point.
        this.methodName = "GetTerminalStatusReport";
        
        mTask = new Task();
        mTask.execute(requestedParams);
    }
    
    /**
     * The header is inflated only when none exists yet, so a retained header keeps its spinners.
     * The three extras are read here, and loadSetupData matches them against the incoming data.
     */
    private void getSetupData(final Intent intent) {
    	// inflate header
    	try {
			if (currentData.header == null) {
				View header = getLayoutInflater().inflate(R.layout.terminal_status_header, null);
				currentData.header = header;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   	
    	requestedSortOrder = intent.getStringExtra("sortOrder");
        requestedPartner = intent.getStringExtra("partnerPosition");
        requestedReporting = intent.getStringExtra("reportingGroupPosition");
    	
    	requestSetupData();
    }
    
	/**
	 * Fills the partner, reporting group and sort spinners in the header, then attaches the header
	 * to the list. A null data set shows a message and closes the activity.
	 */
	private void loadSetupData(DataSet ds) {
    	
    	if (ds == null) {
    		Toast.makeText(this, "No Terminal Status Setup Data available.", Toast.LENGTH_LONG).show();
    		finish();
    		return;
    	}
    	
    	DataTable partners = null;
    	DataTable reportingGroups = null;

    	List<DataTable> tables = ds.getTables();
    	// Tables are found by name. A name that is absent leaves its variable null, and if a name
    	// appears twice the last table wins.
    	for (DataTable t : tables) {
    		if (t.getTableName().equals("MyPartnersList")) {
    			partners = t;
    		} else if (t.getTableName().equals("MyReportingGroupsList")) {
    			reportingGroups = t;
    		}
    	}
    	
    	// load partners
    	Spinner partnerList = (Spinner)currentData.header.findViewById(R.id.partner);
    	List<TMSSpinnerData> partnersArray = new ArrayList<TMSSpinnerData>();
    	if (partners != null) {
	    	// "All Partners" sits at index 0, so the data rows start at 1, and i follows each
	    	// row's spinner position. For example, a requested partner ID that matches the third
	    	// row gives position 3.
	    	TMSSpinnerData  item = new TMSSpinnerData("0", "All Partners");
	    	partnersArray.add(item);
	    	int i = 1;
	    	for (DataRow row : partners.getRows()) {
	    		String partnerID = row.get("PartnerID").trim();
	    		String partnerName = row.get("BusinessName").trim();

	    		item = new TMSSpinnerData(partnerID, partnerName);
	    		partnersArray.add(item);
	    		
	    		// The requested value is compared against each PartnerID, not against a spinner
	    		// index.
	    		if (requestedPartner != null && TextUtils.equals(requestedPartner, partnerID)) {
	    			requestedPartnerPos = i;
	    		}
	    		i++;
	    	}
    	} else {
    		TMSSpinnerData  item = new TMSSpinnerData("0", "All Partners");
	    	partnersArray.add(item);
    	}

    	ArrayAdapter<TMSSpinnerData> partnerAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, partnersArray);
    	partnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	partnerList.setAdapter(partnerAdapter);
    	// Position 0 is already the default selection, so setSelection is called only for a match.
    	if (requestedPartnerPos > 0) {
    		partnerList.setSelection(requestedPartnerPos, true);
    	}
    	
    	// load reporting groups
    	Spinner reportingList = (Spinner)currentData.header.findViewById(R.id.reporting_group);
    	List<TMSSpinnerData> reportingArray = new ArrayList<TMSSpinnerData>();

    	// "All Reporting Groups" is always added first, even when the group table is missing.
    	TMSSpinnerData  item = new TMSSpinnerData("0", "All Reporting Groups");
    	reportingArray.add(item);
    	if (reportingGroups != null) {
    		int i = 1;
	    	for (DataRow row : reportingGroups.getRows()) {
	    		String groupID = row.get("terminalReportGroupID").trim();
	    		String groupName = row.get("groupName").trim();

	    		item = new TMSSpinnerData(groupID, groupName);
	    		reportingArray.add(item);
	    		
	    		if (requestedReporting != null && TextUtils.equals(requestedReporting, groupID)) {
	    			requestedReportingPos = i;
	    		}
	    		i++;
	    	}
    	}
    	
    	ArrayAdapter<TMSSpinnerData> reportingAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, reportingArray);
    	reportingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	reportingList.setAdapter(reportingAdapter);
    	if (requestedReportingPos > 0) {
    		reportingList.setSelection(requestedReportingPos, true);
    	}
    	
    	// load sort options
    	Spinner sortOptions = (Spinner)currentData.header.findViewById(R.id.sort_options);
    	String[] options = getResources().getStringArray(R.array.status_report_sort_options);
    	ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, options);
    	optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sortOptions.setAdapter(optionsAdapter);
    	// Only a pure digit string from 0 to 6 selects a sort. Those values match the cases in
    	// getSortOption, and isDigitsOnly already rejects "-1".
    	if (requestedSortOrder != null && !TextUtils.isEmpty(requestedSortOrder) && TextUtils.isDigitsOnly(requestedSortOrder)) {
    		int nSortOpt = Integer.parseInt(requestedSortOrder);
    		if (nSortOpt >= 0 && nSortOpt <= 6) {
    			sortOptions.setSelection(nSortOpt, true);
    		}
    	}
    	
    	// activate listeners
    	setListListener();
    	// In the setup path, onPostExecute sets the list adapter after this call, so the header is
    	// still added before the adapter.
    	getListView().addHeaderView(currentData.header);
    }
    
    private void requestSetupData() {

        // Set before new Task() so the Task calls the setup method. It is sent with no parameters.
        this.methodName = "GetTerminalStatusReportSetupData";
        Map<String, Object> requestedParams = new HashMap<String, Object>();
        mTask = new Task();
        mTask.execute(requestedParams);
    }
    
    @Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		// The returned object reaches the next instance through getLastNonConfigurationInstance in
		// onCreate.
		return currentData;
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
    		mTask.cancel(true);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	if (mTask != null && mTask.isCancelled()) {
    		// methodName still holds the interrupted request. A setup request is repeated as it
    		// was, while a report request restarts from page 1.
    		if (methodName.equals("GetTerminalStatusReportSetupData")) {
    			requestSetupData();
    		} else {
    			currentData.resetPage();
    			getTerminalStatuses();
    		}
    	}
    }
    
    @Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				currentData.resetPage();
				getTerminalStatuses();
				return true;
				
			// Refreshes the filter fields from the spinners first. The title gets " (Filtered)"
			// unless all three choices are at their defaults. Group and partner are saved as IDs,
			// and the sort is saved as a spinner position.
			case R.id.menu_favorite:
				HashMap<String, Object> params = new HashMap<String, Object>();
				
				getReportingGroup();
		    	getPartner();
		    	getSortOption();
				
				String title;
				
				if (reporting.equals("0") && partner.equals("0") && requestedSortOrder.equals("0")) {
					title = getTitle().toString();
				} else {
					title = getTitle().toString() + " (Filtered)";
				}

				params.put("reportingGroupId", reporting);
				params.put("partnerId", partner);
				params.put("sortOption", requestedSortOrder);
				FavManager.addFavorite(title, TMSFavoritesManager.FAVORITE_REPORT_TERMINAL_STATUS, params);
				return true;

			default:
				break;
		}

		return super.onMenuItemSelected(featureID, item);
	}
    
    /**
     * Turns the "TerminalStatusReport" table into list items. A null data set or a missing table
     * gives an empty list. A row that throws while being read is skipped on its own, so one bad
     * row does not drop the others.
     */
    protected ArrayList<TMSTerminalStatusData> buildArrayList(DataSet ds){
    	ArrayList<TMSTerminalStatusData> array = new ArrayList<TMSTerminalStatusData>();
    	
    	DataTable statusData = null;

    	if (ds != null) {
	    	List<DataTable> tables = ds.getTables();
	    	for (DataTable t : tables) {
	    		if (t.getTableName().equals("TerminalStatusReport")) {
	    			statusData = t;
	    		}
	    	}
    	}
    	if (statusData != null) {
	    	for (DataRow row : statusData.getRows()) {
	    		try {
					TMSTerminalStatusData item = new TMSTerminalStatusData();
					// Unlike the other fields, the terminal ID is not trimmed. It is the value
					// passed to TerminalOverview.
					item.terminalID = row.get("terminalID");
					item.terminalLocation = row.get("LocationName").trim();
					item.balance = row.get("cashBalanceString").trim();
					item.daysUntilCashLoad = row.get("daysUntilCashLoadString").trim();
					item.lastTransactionDate = row.get("lastTransactionDateTimeString").trim();
					item.lastCommunicationDate = row.get("lastCommTimeString").trim();
					array.add(item);
	    		} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
    	}
    	return array;
    }
    
    /**
     * The same Task class serves both remote methods. Dialog 1000 is shown while a request runs
     * and removed when it finishes or is cancelled.
     */
    private class Task extends AsyncDataSetRequest {

    	public Task() {
    		super(TerminalStatus.this, methodName);
    	}

        @Override
        protected void onPreExecute() {
            showDialog(1000);
        }

        @Override
        protected void onCancelled() {
            removeDialog(1000);
        }

        @Override
        protected void onPostExecute(DataSet result) {
            removeDialog(1000);
            try {
	            if (methodName.equals("GetTerminalStatusReportSetupData")) {
	            	
	    			if (result == null) {
	    				Toast.makeText(TerminalStatus.this, "Terminal Status Setup Data not available. Try again.", Toast.LENGTH_SHORT).show();
	    				finish();
	    			} else {
	    				// Order matters here. Spinners are filled before getTerminalStatuses reads
	    				// them, and the empty adapter is set after the header is added. That empty
	    				// adapter has 0 rows, fewer than resultSize, so it turns appending off
	    				// until the report adapter replaces it. getTerminalStatuses also switches
	    				// methodName, so the next completion takes the report branch.
	    				currentData.setupSet = result;
	    				loadSetupData(result);
	    				setListAdapter(new TerminalStatusAdapter(new ArrayList<TMSTerminalStatusData>()));
	    				currentData.resetPage();
	    				getTerminalStatuses();
	    			}
	    			
	            } else {
	            	// store result set
	            	currentData.resultSet = result;
	            
	            	// set list adapter
	            	setListAdapter(new TerminalStatusAdapter(buildArrayList(result)));
	            	
	            }
            } catch (Exception e) {
            	e.printStackTrace();
            	// Any exception in either branch, such as a spinner lookup failing, only logs and
            	// shows a message.
            	Toast.makeText(TerminalStatus.this, "Error while retrieving data. Try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Wraps an ArrayAdapter of report rows in EndlessAdapter to add a loading row at the end.
     * cacheInBackground fetches the next page into result, and appendCachedData adds that page to
     * the wrapped adapter.
     */
    class TerminalStatusAdapter extends EndlessAdapter {
        /**
         * The latest page fetched by cacheInBackground, which appendCachedData reads next.
         */
        private DataSet result;
        class ViewHolder {
    		TextView terminalID;
    		TextView locationName;
    		TextView balance;
    		TextView days_cash_load;
    		TextView last_transaction;
    		TextView last_communication;
    	}

        TerminalStatusAdapter(ArrayList<TMSTerminalStatusData> array) {
            super(new ArrayAdapter<TMSTerminalStatusData>(TerminalStatus.this, rowResourceId, android.R.id.text1, array));
            
            // store current data
            try {
	            currentData.setArrayList(array);
				// A first page shorter than one page means no more data. For example, 10 rows with
				// resultSize 25 stops any append request.
				if (array.size() < resultSize) {
					currentData.setCanAppend(false);
					keepOnAppending.set(false);
				}
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// The position just past the last data row is the loading row. The pending view and
        	// AppendTask are created only while pendingView is null, so repeated getView calls for
        	// that row start one request.
        	if (position==super.superGetCount() && keepOnAppending.get()) {
        		if (pendingView == null) {
        			pendingView = getPendingView(parent);
        			pendingPosition = position;
        			new AppendTask().execute();
        		}

        		return(pendingView);
        	}
        	
        	ViewHolder holder = null;
        	
        	// The pending view has its detail hidden and its throbber showing, so it is never
        	// reused for a data row and a fresh row is inflated instead.
        	if (convertView == null || (pendingView != null && convertView == pendingView)) {
        		LayoutInflater inflater = getLayoutInflater();
        		convertView = inflater.inflate(R.layout.terminal_status_row_formatted, null);
				holder = new ViewHolder();
				holder.terminalID = (TextView)convertView.findViewById(R.id.terminal_id);
				holder.locationName = (TextView)convertView.findViewById(R.id.location_name);
				holder.balance = (TextView)convertView.findViewById(R.id.balance);
				holder.days_cash_load = (TextView)convertView.findViewById(R.id.days_cash_load);
				holder.last_transaction = (TextView)convertView.findViewById(R.id.last_transaction);
				holder.last_communication = (TextView)convertView.findViewById(R.id.last_communication);
				convertView.setTag(holder);
        	} else {
        		// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
        	}
        	
        	try {
        		// load holder with data
        		if (holder == null) {
        			holder = new ViewHolder();
    				holder.terminalID = (TextView)convertView.findViewById(R.id.terminal_id);
    				holder.locationName = (TextView)convertView.findViewById(R.id.location_name);
    				holder.balance = (TextView)convertView.findViewById(R.id.balance);
    				holder.days_cash_load = (TextView)convertView.findViewById(R.id.days_cash_load);
    				holder.last_transaction = (TextView)convertView.findViewById(R.id.last_transaction);
    				holder.last_communication = (TextView)convertView.findViewById(R.id.last_communication);
    				convertView.setTag(holder);
        		}
        		
        		holder.terminalID.setText(((TMSTerminalStatusData)(getItem(position))).terminalID);
        		holder.locationName.setText(((TMSTerminalStatusData)(getItem(position))).terminalLocation);
        		holder.balance.setText(((TMSTerminalStatusData)(getItem(position))).balance);
        		holder.days_cash_load.setText(((TMSTerminalStatusData)(getItem(position))).daysUntilCashLoad);
        		holder.last_transaction.setText(((TMSTerminalStatusData)(getItem(position))).lastTransactionDate);
        		holder.last_communication.setText(((TMSTerminalStatusData)(getItem(position))).lastCommunicationDate);

        		return (convertView);
        	} catch (Exception e) {
        		e.printStackTrace();
        		// If filling the row fails, the base adapter's view is returned instead.
        		return super.getView(position, convertView, parent);
        	}
            
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
        	View row = getLayoutInflater().inflate(rowResourceId, null);
        	View tvRow = row.findViewById(R.id.terminal_status_detail);
        	tvRow.setVisibility(View.GONE);
        	View throbber = row.findViewById(R.id.throbber);
        	throbber.setVisibility(View.VISIBLE);

        	return(row);
        }

        @Override
        protected void rebindPendingView(int position, View row) {
        	View tvRow = row.findViewById(R.id.terminal_status_detail);
        	tvRow.setVisibility(View.VISIBLE);

        	try {
	        	@SuppressWarnings("unchecked")
				ArrayAdapter<TMSTerminalStatusData> adapter = (ArrayAdapter<TMSTerminalStatusData>)getWrappedAdapter();
	        	TMSTerminalStatusData item = adapter.getItem(position);
	        	
	        	TextView tv = (TextView)tvRow.findViewById(R.id.terminal_id);
	        	tv.setText(item.terminalID);
	        	tv = (TextView)tvRow.findViewById(R.id.location_name);
	        	tv.setText(item.terminalLocation);
	        	tv = (TextView)tvRow.findViewById(R.id.balance);
	        	tv.setText(item.balance);
	        	tv = (TextView)tvRow.findViewById(R.id.days_cash_load);
	        	tv.setText(item.daysUntilCashLoad);
	        	tv = (TextView)tvRow.findViewById(R.id.last_transaction);
	        	tv.setText(item.lastTransactionDate);
	        	tv = (TextView)tvRow.findViewById(R.id.last_communication);
	        	tv.setText(item.lastCommunicationDate);
        	
        	} catch (Exception e) {
        		e.printStackTrace();
        	} finally {
        		View throbber = row.findViewById(R.id.throbber);
            	throbber.setVisibility(View.GONE);
        	}

        }
        
        @Override
        protected boolean cacheInBackground() {
        	Activity activity = TerminalStatus.this;
    		Global global = (Global)activity.getApplication();
    		
    		SoapSerializationEnvelope envelope = null;
    		DataSetResult resultObject = null;
    		String sessionID = global.getSessionID();
    		String uri = activity.getString(R.string.web_uri);
    		String ns = activity.getString(R.string.web_namespace);
        	
    		SoapObject request = new SoapObject(ns, methodName);
    		try {
    			
    			Element header = new Element();

    			Element sessionIDHeaderEl = header.createElement(ns, "SecuritySoapHeader");

    			Element sessionIDEl = header.createElement(ns,
    					"SessionID");

    			sessionIDEl.addChild(Element.TEXT, sessionID);
    			sessionIDHeaderEl.addChild(Element.ELEMENT, sessionIDEl);

    			Element[] headers = new Element[1];
    			headers[0] = sessionIDHeaderEl;

    			Map<String, Object> requestedParams = new HashMap<String, Object>();
    		    requestedParams.put("partnerID", partner);
    		    requestedParams.put("reportingGroupID", reporting);
    		    requestedParams.put("sortOption", sortOption);
    		    requestedParams.put("pageNumber", currentData.getNextPage());
    		    requestedParams.put("numOfResults", resultSize);
    		    requestedParams.put("usePartnerIDFilter", usePartnerFilter);
    		    requestedParams.put("useReportGroupFilter", useReportingFilter);

    			for (Map.Entry<String, Object> e : requestedParams.entrySet()) {

	        	    // Create a property for method and pass values to
	        	    // request object.
	    		    PropertyInfo pi = new PropertyInfo();
	        	    pi.setName(e.getKey());
	        	    // Every value, including page numbers and booleans, is sent as its toString
	        	    // text.
	        	    pi.setValue(e.getValue().toString());
	        	    request.addProperty(pi);

    		    }
    		    
    	        // sets the envelope and necessary objects.
    	        envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
    	        envelope.dotNet = true;
    	        envelope.headerOut = headers;
    	        envelope.setOutputSoapObject(request);

    	        // Registers DataSetResponse for this method so that envelope.getResponse() yields
    	        // a DataSetResult.
    	        new DataSetResponse().register(envelope, ns, methodName);

    	        // collects the response and passes it to the resultSet
    	        HttpTransportSE transport = new HttpTransportSE(uri);
    	        transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    	        transport.debug = true;
    	        // The SOAPAction is the namespace and method name joined by a slash.
    	        transport.call(String.format("%1$s/%2$s", ns, methodName), envelope);

    	        resultObject = (DataSetResult)envelope.getResponse();
    	        result = resultObject.getDataSet();
    	        
    	        if (result != null && result.getTables().size() > 0) {
    	        	// Appending continues only when the first table holds exactly resultSize rows.
    	        	// For example, 25 of 25 keeps going, while 12 stops.
    	        	currentData.setCanAppend(result.getTable(0).getRows().size() != resultSize ? false : true);
    	        	return currentData.getCanAppend();
    	        }
    		} catch (SoapFault e) {
    			// A fault whose text contains "Session" logs the user off, opens ReLogin and
    			// closes this activity. Other faults are only logged.
    			if(e.faultstring.indexOf("Session") != -1){
    				e.printStackTrace();
    				
    				Global g = (Global)activity.getApplication();
    		    	g.logoff();
    				
    		    	Intent i = new Intent();
    		    	i.setClass(activity, ReLogin.class);
    		    	activity.startActivity(i);
    		    	activity.finish();
    			} else {
    				e.printStackTrace();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
            return(false);
        }
        
        @SuppressWarnings("unchecked")
		@Override
        protected void appendCachedData() {
        	ArrayAdapter<TMSTerminalStatusData> adapter = (ArrayAdapter<TMSTerminalStatusData>)getWrappedAdapter();

        	ArrayList<TMSTerminalStatusData> newData = buildArrayList(result);
        	for (TMSTerminalStatusData item : newData) {
        		adapter.add(item);
        	}
        	
        	// cache array in case we are rotated or killed
        	ArrayList<TMSTerminalStatusData> array = new ArrayList<TMSTerminalStatusData>();
			for(int i=0;i<adapter.getCount();i++){
				array.add(adapter.getItem(i));
			}
			currentData.setArrayList(array);
	        
        }
    }
    
    /**
     * Holds state that lives through activity recreation: the header view, the setup and report
     * data sets, the page counter and the rows on screen.
     */
    protected class CurrentData {
		/**
		 * The last page number requested. Only resetPage and getNextPage change it.
		 */
		int currentPage = 0;
		boolean canEdit = false;
		boolean canAppend = true;
		
		DataSet setupSet;
		DataSet resultSet;
		int partnerID;
		int reportingGroupID;
		ArrayList<TMSTerminalStatusData> currentList;
		View header;

		public int getCurrentPage() {
			return this.currentPage;
		}
		
		/**
		 * Increments before returning. After resetPage the calls return 1, then 2, and so on.
		 */
		public int getNextPage() {
			this.currentPage++;
			return this.currentPage;
		}
		
		public void resetPage(){
			this.currentPage = 0;
		}
		
		public void setArrayList(ArrayList<TMSTerminalStatusData> array) {
			this.currentList = array;
		}
		
		/**
		 * Returns the stored row list, which onCreate wraps in a new adapter after rotation.
		 */
		public ArrayList<TMSTerminalStatusData> getArrayAdapter() {
			return this.currentList;
		}
		
		/**
		 * Written by the adapter constructor and by cacheInBackground, and read by
		 * cacheInBackground to decide whether appending continues.
		 */
		public void setCanAppend(boolean append) {
			this.canAppend = append;
		}
		
		public boolean getCanAppend() {
			return this.canAppend;
		}

		public boolean getCanEdit() {
			return this.canEdit;
		}

		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}
	}
}
