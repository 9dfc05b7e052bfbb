/*
 * Runs a two-stage terminal search screen. On first creation it requests setup data (partner and
 * reporting-group lists) in the background; when that arrives it inflates the layout and fills two
 * spinners. The user's button choice then sends a second request keyed by either the current
 * location or a zip code. Both requests go through the inner Task, which reads the shared
 * methodName field in its constructor, so methodName must be set before each new Task is built;
 * onPostExecute also reads it to tell which stage finished. Setup results are kept in a DataStore
 * that is handed back across configuration changes, and search results are passed on through
 * Global before the list screen starts.
 */
package com.lanleto.tms.terminals;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSLocator;
import com.lanleto.tms.common.TMSSpinnerData;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalLocatorPrivate extends TMSActivity {
	private Global global;
    private String methodName;
    /**
     * Most recent background request; onPause cancels it while it is running and onResume checks
     * whether it was cancelled.
     */
    private Task mTask;
    /**
     * Location source started in onResume and stopped in onPause; its current fix feeds the
     * location search.
     */
    private TMSLocator locator;
    /**
     * Holds the setup DataSet and is retained across configuration changes so the setup request is
     * not repeated.
     */
    private DataStore store;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = (Global) getApplication();
        currentClass = global.setCurrentClass(TerminalLocatorPrivate.class);
        
        // A non-null value is the DataStore returned by onRetainNonConfigurationInstance, so the
        // layout is shown at once from cached setup data; otherwise the layout is set only once
        // the setup request succeeds.
        Object data = getLastNonConfigurationInstance();
        if (data == null) {
          store = new DataStore();
          getSetupData();
        } else {
          store = (DataStore) data;
          setContentView(R.layout.terminal_locator_private);
          loadSetupData(store.getSetupDataSet());
        }
        
        // Created after the branch above; the click listeners set up by loadSetupData read it only
        // when clicked, by which time it exists.
        locator = new TMSLocator(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
      super.onRetainNonConfigurationInstance();
      // Only the store is carried over; the task and the locator are not, and the new instance
      // builds its own locator.
      return store;
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
      // A search intent opens the search UI; a view intent starts the screen over with an empty
      // store and a new setup request.
      String action = intent.getAction();
      if (Intent.ACTION_SEARCH.equals(action)) {
        onSearchRequested();
      } else if (Intent.ACTION_VIEW.equals(action)) {
        store = new DataStore();
        getSetupData();
      }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Drops these three entries from the menu on this screen; returning true keeps the menu
        // shown.
        menu.removeItem(R.id.menu_refresh);
        menu.removeItem(R.id.menu_search);
        menu.removeItem(R.id.menu_favorite);
        return true;
    }
    
    @Override
	public void onPause(){
    	super.onPause();
    	// Cancelling a running request keeps its result from arriving while paused;
    	// Task.onCancelled then removes the progress dialog.
    	if (mTask != null){
    	    if(mTask.getStatus() == Task.Status.RUNNING){
                mTask.cancel(true);
            }
    	}
    	locator.StopListener();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	locator.StartListener();
    	// Restarts the setup request if onPause cancelled it before any setup data was stored; a
    	// cancelled search is not retried because setup data is already present by then.
    	if (mTask != null && mTask.isCancelled() && store.getSetupDataSet() == null) {
    	    getSetupData();
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void getSetupData() {
        // Task reads methodName in its constructor, so it is assigned before the Task is created;
        // the setup request sends an empty argument map.
        methodName = "GetTerminalsByLocationPrivateSetupData";
        Map<String,Object> args = new HashMap<String,Object>();
                
        mTask = new Task();
        mTask.execute(args);
    }
    
    private void callTerminalsLocatedList()
    {
	    // No results travel in the intent; they were stored beforehand through
	    // Global.setObjectHolder in onPostExecute.
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setClass(TerminalLocatorPrivate.this, TerminalLocatorPrivateList.class);
	    startActivity(intent);
    }
    
    private void loadSetupData(final DataSet data){
      
      // Null can come from a restored store that holds no data; requesting again leaves the layout
      // to be set by onPostExecute.
      if(data == null){
          // Start over if setup data is absent for some reason
          getSetupData();
          return;
      }
      
      DataTable myPartners = null;
      DataTable myReportingGroups = null;
      
      // Tables are matched by exact name; if a name appears twice the last one wins, and a missing
      // table leaves its spinner with only the hint entry.
      for(DataTable dt : data.getTables()){
          String dtName = dt.getTableName();
          if(dtName.equals("MyPartnersList"))
          {
              myPartners = dt;
          }else if(dtName.equals("MyReportingGroupsList")){
              myReportingGroups = dt;
          }
      }
      
      // Set up spinners with the setup data
      if(myPartners != null)
      {          
          Spinner partnerSpinner = (Spinner)findViewById(R.id.partner);

          List<TMSSpinnerData> objects = new ArrayList<TMSSpinnerData>();
          // Position 0 is a hint entry with id "0"; GetTerminalUsingMyLocation treats id "0" as no
          // partner filter.
          objects.add(new TMSSpinnerData("0",getString(R.string.select_partner_hint)));
                  
          for(DataRow dr : myPartners.getRows()){
              String id = dr.get("PartnerID").trim();
              String val = dr.get("BusinessName").trim();
              
              objects.add(new TMSSpinnerData(id, val));               
          }
          
          ArrayAdapter<TMSSpinnerData> spinnerArrayAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, objects);
          spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          partnerSpinner.setAdapter(spinnerArrayAdapter);
      }else{
          Spinner partnerSpinner = (Spinner)findViewById(R.id.partner);
          
          List<TMSSpinnerData> objects = new ArrayList<TMSSpinnerData>();
          objects.add(new TMSSpinnerData("0",getString(R.string.select_partner_hint)));
          
          ArrayAdapter<TMSSpinnerData> spinnerArrayAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, objects);
          spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          partnerSpinner.setAdapter(spinnerArrayAdapter);
      }
      
      if(myReportingGroups != null)
      {          
          Spinner reportingGroupSpinner = (Spinner)findViewById(R.id.reporting_group);

          List<TMSSpinnerData> objects = new ArrayList<TMSSpinnerData>();
          // Same layout as the partner spinner: the hint with id "0" first, then one entry per
          // reporting group row.
          objects.add(new TMSSpinnerData("0",getString(R.string.select_rg_hint)));

                  
          for(DataRow dr : myReportingGroups.getRows()){
              String id = dr.get("terminalReportGroupID").trim();
              String val = dr.get("groupName").trim();
              
              objects.add(new TMSSpinnerData(id, val));               
          }
          
          ArrayAdapter<TMSSpinnerData> spinnerArrayAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, objects);
          spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          reportingGroupSpinner.setAdapter(spinnerArrayAdapter);
      }else{
          Spinner reportingGroupSpinner = (Spinner)findViewById(R.id.reporting_group);

          List<TMSSpinnerData> objects = new ArrayList<TMSSpinnerData>();
          objects.add(new TMSSpinnerData("0",getString(R.string.select_rg_hint)));
                  
          ArrayAdapter<TMSSpinnerData> spinnerArrayAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, objects);
          spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          reportingGroupSpinner.setAdapter(spinnerArrayAdapter);
      }
      
        Button use_location = (Button)findViewById(R.id.use_location);
    	use_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A fix counts as missing when it is null or either coordinate is exactly 0, in
				// which case no request is sent and the user is asked to retry.
				TMSLocator.Coordinates coord = locator.getCurrentLocation();
				if (coord != null && coord.getLatitude() != 0
						&& coord.getLongitude() != 0) {
					GetTerminalUsingMyLocation(coord);
				} else {
					Toast.makeText(
							TerminalLocatorPrivate.this,
							"My Location is not available yet. Try again.",
							Toast.LENGTH_SHORT).show();
				}
			}    		
    	});
    	
    	Button use_zipcode = (Button)findViewById(R.id.use_zipcode);
    	use_zipcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GetTerminalUsingZipCode();
			}    		
    	});
        
        Button btnCancel = (Button)findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}		
        });
		
		// Prefills the minimum balance and zip code fields from intent extras; empty or absent
		// extras leave the fields as they are.
		String minBal = getIntent().getStringExtra("minBalance");
		if(!TextUtils.isEmpty(minBal)){
		  EditText et = (EditText)findViewById(R.id.minimum_balance);
          et.setText(minBal);
		}
		
		String zip = getIntent().getStringExtra("zipCode");
        if(!TextUtils.isEmpty(zip)){
            EditText et = (EditText)findViewById(R.id.zipcode);
            et.setText(zip);
        }
    }
    
    private void GetTerminalUsingMyLocation(final TMSLocator.Coordinates coord) {
    	methodName = "GetTerminalsByLocationPrivate";
    	Map<String, Object> args = new HashMap<String, Object>();
    	args.put("userID",global.getUserID());
    	
    	Spinner partnerSpinner = (Spinner)findViewById(R.id.partner);
    	String partnerID;
        // A failed lookup or cast, such as no selected item, falls back to "0", which turns the
        // partner filter off.
        try{
            TMSSpinnerData partnerNode = (TMSSpinnerData)partnerSpinner.getSelectedItem();
            partnerID = partnerNode.id;            
        }catch(Exception e){
            e.printStackTrace();
            partnerID = "0";
        }

        Spinner rgSpinner = (Spinner)findViewById(R.id.reporting_group);
        String reportingGroupID;
        try{
            TMSSpinnerData rgNode = (TMSSpinnerData)rgSpinner.getSelectedItem();
            reportingGroupID = rgNode.id;           
        }catch(Exception e){
            e.printStackTrace();
            reportingGroupID = "0";
        }
       
        args.put("partnerID",partnerID);
        args.put("reportingGroupID",reportingGroupID);
        args.put("locationName","");
        args.put("city","");
        args.put("stateCode","");
        args.put("status",0);
        EditText et = (EditText)findViewById(R.id.minimum_balance);
        String minBal = et.getText().toString().trim();
        double val;
        try{
            // Empty input sends 0 with useMinBalanceFilter false; "12.5" sends 12.5 with the
            // filter on; "abc" shows a toast and returns before any request is made.
            val = minBal.length() > 0 ? Double.parseDouble(minBal) : 0;
        }catch(NumberFormatException e){
            Toast.makeText(this,"Provide a valid minimum balance",Toast.LENGTH_SHORT).show();
            return;
        }
        
        args.put("minimumBalance",val);
        args.put("hoursInactive",0);
        args.put("zipCode", "");
        args.put("latitude", coord.getLatitude());
		args.put("longitude", coord.getLongitude());
        args.put("rangeInMiles", 8);
        args.put("alertFlags",0);
        args.put("useZipCode", false);
        
        // Example: choosing a partner with id "17" sets usePartnerIDFilter true, while leaving the
        // hint selected sends "0" and false.
        boolean filterByPID = !partnerID.trim().equals("0");
        boolean filterByRG = !reportingGroupID.trim().equals("0");
        
        args.put("usePartnerIDFilter", filterByPID);
        args.put("useReportGroupFilter", filterByRG);
        args.put("useStatusFilter", false);
        args.put("useMinBalanceFilter", minBal.length() > 0);
        args.put("useHoursInactiveFilter", false);
        args.put("useAlertFlagFilter", false);
                
        mTask = new Task();
        mTask.execute(args);
    }
    
    private void GetTerminalUsingZipCode() {
    	EditText et = (EditText)findViewById(R.id.zipcode);
    	// Only emptiness is checked; any non-empty text is sent as the zip code.
    	String zipCode = et.getText().toString().trim();
        if(TextUtils.isEmpty(zipCode)){
            //Abort
            Toast.makeText(this,"Provide a valid Zip Code",Toast.LENGTH_SHORT).show();
            return;            
        }
        
        methodName = "GetTerminalsByLocationPrivate";
    	Map<String, Object> args = new HashMap<String, Object>();
    	args.put("userID",global.getUserID());
        // Zip searches ignore the spinners and the minimum balance field: every filter flag is
        // false and coordinates are sent as 0, with useZipCode true.
        args.put("partnerID",0);
        args.put("reportingGroupID",0);
        args.put("locationName","");
        args.put("city","");
        args.put("stateCode","");
        args.put("status",0);
        args.put("minimumBalance",0);
        args.put("hoursInactive",0);
        args.put("zipCode",zipCode );
        args.put("latitude", 0);
        args.put("longitude", 0);
        args.put("rangeInMiles", 8);
        args.put("alertFlags",0);
        args.put("useZipCode", true);
        args.put("usePartnerIDFilter", false);
        args.put("useReportGroupFilter", false);
        args.put("useStatusFilter", false);
        args.put("useMinBalanceFilter", false);
        args.put("useHoursInactiveFilter", false);
        args.put("useAlertFlagFilter", false);
        
        mTask = new Task();
        mTask.execute(args);
    }
    
    /**
     * Plain holder for the setup DataSet, kept as one object so it can be returned from
     * onRetainNonConfigurationInstance.
     */
    private class DataStore{
		  protected DataSet locatorSetupData;

		  public DataStore(){
		    locatorSetupData = null;
		  }

		  public void setSetupDataSet(final DataSet data){
		    this.locatorSetupData = data;
		  }

		  public DataSet getSetupDataSet(){
		    return this.locatorSetupData;
		  }    
	}
    
    private class Task extends AsyncDataSetRequest {

        public Task() {
            // Captures the outer methodName at construction, so callers assign it first.
            super(TerminalLocatorPrivate.this, methodName);
        }
        
        protected void onPreExecute(){
            // Dialog id 1000 is shown here and removed in both onCancelled and onPostExecute.
            showDialog(1000);
        }
        
        protected void onCancelled(){
            removeDialog(1000);
            super.onCancelled();
        }

        @Override
      protected void onPostExecute(DataSet data) {
          removeDialog(1000);
          
    		// Branches on the outer methodName to tell the setup request apart from a search.
    		if (methodName == "GetTerminalsByLocationPrivateSetupData") {
                // Without setup data the spinners cannot be filled, so the screen is closed.
                if (data == null) {
                    //Raise an error and finish the activity
                    Toast.makeText(TerminalLocatorPrivate.this,"Unexpected error retrieving setup data.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                //Render the layout and initialize the UI elements
                setContentView(R.layout.terminal_locator_private);
                store.setSetupDataSet(data);                
                loadSetupData(data);                
    		}else{
    		    if (data != null) {		    		    
                    // Results reach the list screen through Global rather than the intent; a null
                    // result only shows a message and keeps this screen open.
                    global.setObjectHolder(data);                    
                    callTerminalsLocatedList();
                } else {
                    Toast.makeText(TerminalLocatorPrivate.this, "No terminals located or the request timed out.", Toast.LENGTH_LONG).show();
                }
    		}
        }
    }
}
