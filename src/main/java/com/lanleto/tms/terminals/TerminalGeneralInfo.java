/*
 * Loads one terminal's general details, lets the user edit them, and sends them back as an update
 * or, for a new terminal, as an insert followed by an owner-contact insert. Start-up finds a
 * terminal ID in the launching intent: first the data URI, then the extras, and otherwise it opens
 * a search prompt. TerminalTask then fetches a DataSet whose named tables fill the spinners and
 * fields in loadTerminalData. All shared state lives in TerminalDataStore, which is handed to the
 * next instance on a configuration change so the form can be rebuilt without fetching again.
 * Saving runs SaveClicked's checks, then saveDataTask gathers every control into one parameter map
 * for the same task class, while cassette buttons 1 to 8 follow the cassette-count spinner.
 */
package com.lanleto.tms.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSContactData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSLocator;
import com.lanleto.tms.common.TMSSpinnerData;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.util.Request;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class TerminalGeneralInfo extends TMSActivity {

	/**
	 * The eight constants are both dialog ids for onCreateDialog and showDialog and the 1-based
	 * cassette index used by EnableCassette, DisableCassette and assignOnClickToCassettes; those
	 * methods switch on the literal numbers 1 to 8, so the values must stay 1 to 8.
	 */
	final static int CASSETTE_DENOMINATION_1 = 1;
	final static int CASSETTE_DENOMINATION_2 = 2;
	final static int CASSETTE_DENOMINATION_3 = 3;
	final static int CASSETTE_DENOMINATION_4 = 4;
	final static int CASSETTE_DENOMINATION_5 = 5;
	final static int CASSETTE_DENOMINATION_6 = 6;
	final static int CASSETTE_DENOMINATION_7 = 7;
	final static int CASSETTE_DENOMINATION_8 = 8;
	

	private SearchManager sm;
	/**
	 * queryAction and queryIntent are written only by handleSearchQuery.
	 */
	private String queryAction;
	private Intent queryIntent;
	private Global global;
	/**
	 * The latest TerminalTask, for either the detail fetch or a save; onPause cancels it while it
	 * runs, and onResume checks whether it was cancelled before data arrived.
	 */
	private TerminalTask mTask;
	private TerminalDataStore terminalStore;
	/**
	 * Set to true by loadTerminalData when DeviceTypeID is "2"; saveDataTask then sends posModelID
	 * instead of reading the make/model spinner, whose single placeholder item has an empty id
	 * that Integer.parseInt could not read.
	 */
	private boolean isPosType = false;
	private String posModelID;
	/**
	 * Second step of adding a terminal; onPause cancels it while it runs.
	 */
	private InsertContactTask mInsertContactTask;
	/**
	 * Created at the end of onCreate; its listener starts in onResume and stops in onPause, and
	 * findCurrentLocation reads coordinates from it.
	 */
	private TMSLocator locator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		global = (Global)this.getApplication();
		currentClass = global.setCurrentClass(TerminalGeneralInfo.class);
		
	    sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
	    // The cancel listener closes the screen only when no terminal ID has been resolved, so
	    // dismissing the search box over a loaded terminal leaves it open; any exception during
	    // the check, such as a store not yet created, also closes it with RESULT_CANCELED.
	    sm.setOnCancelListener(new SearchManager.OnCancelListener() {
	    	public void onCancel() {
	    		try {
	    			if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0)
	    			{
	    				setResult(RESULT_CANCELED);
	    				finish();
	    			}
	    		}catch(Exception e) {
	    			setResult(RESULT_CANCELED);
	    			finish();
	    		}
	    	}
	    });
	    
	  //-- Create the favorites helper class:
		FavManager = new TMSFavoritesManager(this);
		    
	    // This is the store returned by onRetainNonConfigurationInstance before a configuration
	    // change. Without one, or without fetched data in it, a fresh store is built and the
	    // intent decides what to load; otherwise the retained DataSet is reused and the layout is
	    // rebuilt with no network call.
	    final Object data = getLastNonConfigurationInstance();
	    if (data == null || ((TerminalDataStore) data).terminal == null) {
	        terminalStore = new TerminalDataStore();
	        handleSearchQuery();	        
	    } else {
	    	terminalStore = (TerminalDataStore) data;
	        setContentView(R.layout.terminal_edit_general_info);
	        
		    // From API 11 on, every loaded flag and initialized are cleared so loadTerminalData
		    // refills all spinners and fields of the newly inflated layout from the retained data.
		    // On older levels the flags keep their values, and blocks already marked loaded are
		    // skipped.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    terminalStore.commTypesLoaded = false;
			    terminalStore.locationsLoaded = false;
			    terminalStore.makeModelsLoaded = false;
			    terminalStore.partnersLoaded = false;
			    terminalStore.statesLoaded = false;
			    terminalStore.statusesLoaded = false;
			    terminalStore.initialized = false;
		    }
		    loadTerminalData();
	    }
	    
		locator = new TMSLocator(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.edit_general_info, menu);
		
		return getActionBarHelper().onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	switch (item.getItemId()) {
        	case R.id.menu_refresh:
        		// Refresh clears every loaded flag and initialized before fetching again, so the
        		// next loadTerminalData repopulates all spinners and rewrites every field instead
        		// of skipping them. The old DataSet stays in the store until the new fetch
        		// replaces it in onPostExecute.
        		terminalStore.commTypesLoaded = false;
    		    terminalStore.locationsLoaded = false;
    		    terminalStore.makeModelsLoaded = false;
    		    terminalStore.partnersLoaded = false;
    		    terminalStore.statesLoaded = false;
    		    terminalStore.statusesLoaded = false;
    		    terminalStore.initialized = false;
        		getTerminal(getIntent());
        		return true;
        	case R.id.menu_save:
        		SaveClicked();
        		return true;
        	case R.id.menu_cancel:
        		CancelClicked();
        		return true;
        	case R.id.menu_favorite:
        		// The favorite label is "Add New Terminal" for a new terminal, otherwise "name -
        		// id", or the id alone when the name field is blank; for example, name "Main St"
        		// with id "T1" gives "Main St - T1". The new-terminal flag is stored as the string
        		// "true" or "false".
        		String terminalName = ((EditText) findViewById(R.id.location_name)).getText().toString().trim();
 	           String displayName = terminalStore.newTerminal ? "Add New Terminal" :
 		           				(TextUtils.isEmpty(terminalName) ? terminalStore.terminalID : terminalName + " - " + terminalStore.terminalID); 
        		
 		       HashMap<String, Object> params = new HashMap<String, Object>();
 		       params.put("terminalid", terminalStore.terminalID);
 		       params.put("newTerminal", Boolean.toString(terminalStore.newTerminal));
 		       
 		       FavManager.addFavorite(displayName, TMSFavoritesManager.FAVORITE_GENERAL_INFO, params);
 		       return true;
    	}
    	
    	return super.onMenuItemSelected(featureId, item);
    }
	
   
	
    /**
     * Runs only on a first creation without retained data. ACTION_SEARCH reopens the search prompt
     * and ACTION_VIEW fetches the terminal the intent names; any other action starts neither.
     */
    private void handleSearchQuery()
    {
    	//-- get the intent we started this activity with, and the action it included:
    	queryIntent = getIntent();
    	queryAction = queryIntent.getAction();
    	
    	//-- Perform whatever operation the user requested...
    	if (Intent.ACTION_SEARCH.equals(queryAction)) {
    		onSearchRequested();
    	} else if(Intent.ACTION_VIEW.equals(queryAction)) {
    		getTerminal(queryIntent);
    	}
    }
	
    /**
     * Fills the system search box with the "LocationKeyword" extra when it is present and
     * non-empty, and returns true once startSearch succeeds. If the extra is absent or empty, or
     * startSearch throws, it falls back to the default search request.
     */
    @Override
    public boolean onSearchRequested() {
    	String keyword = getIntent().getStringExtra("LocationKeyword");
    	if(!TextUtils.isEmpty(keyword)) {
			try {
				startSearch(keyword, false, null, false);
				return true;				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return super.onSearchRequested();
    }
	
    /**
     * Finds the terminal ID in this order: the data URI's last path segment, cut to its first
     * eight characters and trimmed; then the "TerminalId" extra together with the new-terminal
     * flag extra. If there is still no ID and the terminal is not new, the search prompt opens and
     * no fetch runs. For example, a URI ending in "ABCD12345678" yields "ABCD1234".
     */
    private void getTerminal(Intent intent) {
    	
    	// Cleared first so the ID of an earlier terminal cannot carry over when the new intent
    	// supplies none.
    	terminalStore.terminalID = "";
    	try {
	    	Uri mainUri;
		
			/*
			 * check if data query.
			 */
			if( (mainUri = intent.getData()) != null) {
				
				/*
				 * get last path segment, expected terminal id.
				 */
				setTitle(R.string.terminal_general_info);
				// A URI-driven view is always treated as an existing terminal, whatever the extras
				// say.
				terminalStore.newTerminal = false;
				terminalStore.terminalID = mainUri.getLastPathSegment();
				if(terminalStore.terminalID.length() > 8) {
					terminalStore.terminalID = terminalStore.terminalID.substring(0,8).trim();
				}
			}
		} catch(Exception e) {
	    	e.printStackTrace();
		} finally {
			
			if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) {
				try {
					
					terminalStore.terminalID = intent.getStringExtra("TerminalId");
					terminalStore.newTerminal = intent.getBooleanExtra(" NewTerminal", false);
					
					if(terminalStore.newTerminal) {
						setTitle(R.string.new_terminal);
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					// The return inside finally leaves before executeTask, so no fetch starts with
					// an empty ID for an existing terminal.
					if((terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) && 
						terminalStore.newTerminal == false) {
						onSearchRequested();
				    	return;
					} 
				}
			}
			
			// Repeats the guard for the path where the URI supplied the ID and the extras lookup
			// was skipped; a new terminal passes here even with an empty ID.
			if((terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) && 
				terminalStore.newTerminal == false) {
				onSearchRequested();
		    	return;
			} 
		}
		
		/*
		 * initiate task to retrieve data.
		 */
		executeTask("GetTerminalGeneralInfoDetails");
	}
	
	
	/**
	 * Builds the request for the detail fetch from the terminal ID, the user ID as a string, and
	 * the new-terminal flag as a Boolean. The new task replaces the previous mTask reference, so
	 * onPause and onResume only ever see the latest task.
	 */
	private void executeTask(String methodName) {
	    
	    /*
	     * get user id token.
	     */
	    String uid = Integer.toString(global.getUserID());
	    
	    /*
	     * set up data sources.
	     */
	    HashMap<String, Object> source = new HashMap<String, Object>();
	    source.put("terminalID", terminalStore.terminalID);
	    source.put("userID", uid);
	    source.put("isNewTerminal", terminalStore.newTerminal);
	    
	    /*
	     * create new active task.
	     */
	    mTask = new TerminalTask(methodName);
	    
	   /*
	    * execute task method.
	    */
	    mTask.execute(source);
	}
	
	/**
	 * Holds the contact task in its own field so onPause can cancel it separately from mTask.
	 */
	private void executeAddContactTask(String methodName, HashMap<String, Object> source) {
	    
	   /*
	    * execute task.
	    */
		mInsertContactTask = new InsertContactTask(methodName);
		mInsertContactTask.execute(source);
	}
	
	/**
	 * Reads every form control into one parameter map and starts either the update or the insert
	 * method on a TerminalTask. Spinner ids that cannot be read or parsed are logged and sent as
	 * 0, and text fields are sent trimmed. A cassette label that is not a currency string makes
	 * the method throw ParseException, and then no task starts.
	 */
	private void saveDataTask() throws ParseException {
		int partnerID = 0;
		int terminalModelID = 0;
		int statusID = 0;
		int tempLocationTypeID = 0;
		int communicationTypeID = 0;
		
		HashMap<String, Object> source = new HashMap<String, Object>();
		// An insert sends no terminalID key; the ID comes back in the reply instead.
		if(terminalStore.newTerminal == false) {
			source.put("terminalID", terminalStore.terminalID);
		}
		
		try {
			Spinner partnerSpin = (Spinner) findViewById(R.id.partner);
			if(partnerSpin.getSelectedItem() != null) {
				partnerID = Integer.parseInt(((TMSSpinnerData)partnerSpin.getSelectedItem()).id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		source.put("partnerID", partnerID);
		
		// For a POS device the make/model spinner holds a placeholder with an empty id, so the
		// ModelID string stored by loadTerminalData is sent instead; when that is null, no
		// terminalModelID key is sent.
		if(isPosType == false) {
			try {
				Spinner terminalModelSpin = (Spinner) findViewById(R.id.make_model);
				if(terminalModelSpin.getSelectedItem() != null) {
					terminalModelID = Integer.parseInt(((TMSSpinnerData)terminalModelSpin.getSelectedItem()).id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			source.put("terminalModelID", terminalModelID);
		} else {
			
			if(posModelID != null)
				source.put("terminalModelID", posModelID);
		}
		
		String tempName = ((EditText) findViewById(R.id.location_name)).getText().toString().trim();
		source.put("locationName", tempName);
		String tempPhone = ((EditText) findViewById(R.id.phone)).getText().toString().trim();
		source.put("phoneNumber", tempPhone);
		String tempLine1 = ((EditText) findViewById(R.id.address_line_1)).getText().toString().trim();
		source.put("addressLine1", tempLine1);
		String tempLine2 = ((EditText) findViewById(R.id.address_line_2)).getText().toString().trim();
		source.put("addressLine2", tempLine2);
		String tempCity = ((EditText) findViewById(R.id.city)).getText().toString().trim();
		source.put("city", tempCity);
		
		// The state is sent by its code, the id half of TMSSpinnerData, not its display text; it
		// is an empty string when nothing is selected or the read fails.
		String stateCode = "";
		try {
			Spinner statesSpin = (Spinner) findViewById(R.id.state);
			if(statesSpin.getSelectedItem() != null) {
				stateCode = ((TMSSpinnerData)statesSpin.getSelectedItem()).id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		source.put("stateCode", stateCode);
		
		String tempZip = ((EditText) findViewById(R.id.zipcode)).getText().toString().trim();
		source.put("postalCode", tempZip);
		
		Spinner cassetteSpin = (Spinner) findViewById(R.id.cassette_count);
		// The count is the selected item id plus one, so id 0 means one cassette and id 7 means
		// eight; loadTerminalData selects position count minus one, the inverse mapping.
		int cassetteCount = (int) (cassetteSpin.getSelectedItemId() + 1);
		source.put("cassetteCount", cassetteCount);
		
		Spinner chkSurchOpt = (Spinner) findViewById(R.id.surcharge_details);
		// In these two-choice spinners, position 0 means true: amount mode for the surcharge, the
		// greater-than option, and, further down, terminal-initiated day close.
		source.put("useSurchargeAmount", (chkSurchOpt.getSelectedItemId() == 0) ? (true) : (false));
		
		Spinner surchargeGreaterLesser = (Spinner) findViewById(R.id.surcharge_greater_lesser);
		source.put("useGreaterSelected", (surchargeGreaterLesser.getSelectedItemId() == 0) ? (true) : (false));
		
		String tmpSurchargeAmt = ((EditText) findViewById(R.id.surcharge_amount)).getText().toString().trim();
		// A blank surcharge amount or percent is sent as 0.0; otherwise the trimmed text is parsed
		// as a double.
		source.put("surchargeFee", (tmpSurchargeAmt.length() == 0) ? ((double)0) : (Double.parseDouble((tmpSurchargeAmt))));
		String tmpSurchargePercent = ((EditText) findViewById(R.id.surcharge_percent)).getText().toString().trim();
		source.put("percentageAmt", (tmpSurchargePercent.length() == 0) ? ((double)0) : (Double.parseDouble((tmpSurchargePercent))));
		
		try {
			Spinner statusSpin = (Spinner) findViewById(R.id.status);
			if(statusSpin.getSelectedItem() != null) {
				statusID = Integer.parseInt(((TMSSpinnerData)statusSpin.getSelectedItem()).id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		source.put("statusID", statusID);
			
		Spinner chkCreditSurchOpt = (Spinner) findViewById(R.id.credit_surcharge_details);
		Spinner creditSurchGreaterLesser = (Spinner) findViewById(R.id.credit_surcharge_greater_lesser);
		// Position 0 of credit_surcharge_details sends a fixed markup, with -1 for percent,
		// minimum and maximum. Otherwise the markup is 0, the percent is divided by 100, and the
		// amount field becomes the minimum (greater-than, position 0) or the maximum, with the
		// other bound -1. For example, percent "3.5", amount "2" and greater-than give
		// creditMarkupPercent 0.035, creditMarkupMin 2.0 and creditMarkupMax -1.
		long surch_detail = chkCreditSurchOpt.getSelectedItemId();
		long greater_lesser = creditSurchGreaterLesser.getSelectedItemId();
		String tmpCreditSurchargeAmt = ((EditText) findViewById(R.id.terminal_credit_card_surcharge_markup)).getText().toString().trim();
		
		double creditSurchargeAmt = (tmpCreditSurchargeAmt.length() == 0) ? ((double)0) : Double.parseDouble((tmpCreditSurchargeAmt));
		if(surch_detail == 0) { //amount
			source.put("creditMarkup", creditSurchargeAmt); //fixed markup amount
			source.put("creditMarkupPercent", -1);
			source.put("creditMarkupMin", -1);
			source.put("creditMarkupMax", -1);
		}
		else {
			String tmpCreditSurchargePercent = ((EditText) findViewById(R.id.credit_surcharge_percent)).getText().toString().trim();
			double creditSurchargePercent = (tmpCreditSurchargePercent.length() == 0) ? ((double)0) : Double.parseDouble((tmpCreditSurchargePercent))/(double)100;
			if(greater_lesser == 0) { //greater than
				source.put("creditMarkup", 0);
				source.put("creditMarkupPercent", creditSurchargePercent);
				source.put("creditMarkupMin", creditSurchargeAmt); //minimum amount
				source.put("creditMarkupMax", -1);
			}
			else { //less than
				source.put("creditMarkup", 0);
				source.put("creditMarkupPercent", creditSurchargePercent);
				source.put("creditMarkupMin", -1);
				source.put("creditMarkupMax", creditSurchargeAmt); //maximum amount

			}
		}
		
		try {
			Spinner locationTypeSpin = (Spinner) findViewById(R.id.location_type);
			if(locationTypeSpin.getSelectedItem() != null) {
				tempLocationTypeID = Integer.parseInt(((TMSSpinnerData)locationTypeSpin.getSelectedItem()).id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		source.put("locationTypeID", tempLocationTypeID);
		
		String tempMachSn = ((EditText) findViewById(R.id.machine_serial_number)).getText().toString().trim();
		source.put("machineSerialNumber", tempMachSn);
		String tempVeppSn = ((EditText) findViewById(R.id.vepp_serial_number)).getText().toString().trim();
		source.put("VEPPserialNumber", tempVeppSn);
		String tempSoftVer = ((EditText) findViewById(R.id.software_version)).getText().toString().trim();
		source.put("softwareVersion", tempSoftVer);
		String tempFirmVer = ((EditText) findViewById(R.id.firmware_version)).getText().toString().trim();
		source.put("firmwareVersion", tempFirmVer);
		String tempTableVer = ((EditText) findViewById(R.id.table_version)).getText().toString().trim();
		source.put("tableVersion", tempTableVer);
		
		Spinner chkTerminalInitiatesDayClose = (Spinner) findViewById(R.id.initiates_day_close);
		source.put("terminalInitiatesDayClose", (chkTerminalInitiatesDayClose.getSelectedItemId() == 0) ? (true) : (false));

		try {
			Spinner commTypeSpin = (Spinner) findViewById(R.id.comm_type);
			if(commTypeSpin.getSelectedItem() != null) {
				communicationTypeID = Integer.parseInt(((TMSSpinnerData)commTypeSpin.getSelectedItem()).id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		source.put("communicationTypeID", communicationTypeID);
		
		// Both toggles are sent as Booleans; saveDataTask does not read the EMV toggle from the
		// data, only from the view.
		boolean autoCashLoad = ((ToggleButton) findViewById(R.id.auto_cash_loads)).isChecked();
		source.put("autoRecordCashLoad", autoCashLoad);	
		
		boolean extiosEMVReady = ((ToggleButton) findViewById(R.id.emvReady_Toggle)).isChecked();
		source.put("EMVReady", extiosEMVReady);	
		
		// Cassette labels are parsed with the default locale's currency format, and intValue drops
		// the cents, so "$20.00" is sent as 20 in a US locale. Cassette 1 has no blank check: an
		// empty label makes parse throw ParseException, which SaveClicked reports as not saved.
		// Blank labels for cassettes 2 to 8 are sent as 0.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		String cass1Amt = ((Button) findViewById(R.id.cassette1)).getText().toString();
		source.put("cass1Amt", nf.parse(cass1Amt).intValue());
		String cass2Amt = ((Button) findViewById(R.id.cassette2)).getText().toString().trim();
		source.put("cass2Amt", (cass2Amt.length() == 0) ? 0 : (nf.parse(cass2Amt).intValue()));
		String cass3Amt = ((Button) findViewById(R.id.cassette3)).getText().toString().trim();
		source.put("cass3Amt", (cass3Amt.length() == 0) ? 0 : (nf.parse(cass3Amt).intValue()));
		String cass4Amt = ((Button) findViewById(R.id.cassette4)).getText().toString().trim();
		source.put("cass4Amt", (cass4Amt.length() == 0) ? 0 : (nf.parse(cass4Amt).intValue()));
		String cass5Amt = ((Button) findViewById(R.id.cassette5)).getText().toString().trim();
		source.put("cass5Amt", (cass5Amt.length() == 0) ? 0 : (nf.parse(cass5Amt).intValue()));
		String cass6Amt = ((Button) findViewById(R.id.cassette6)).getText().toString().trim();
		source.put("cass6Amt", (cass6Amt.length() == 0) ? 0 : (nf.parse(cass6Amt).intValue()));
		String cass7Amt = ((Button) findViewById(R.id.cassette7)).getText().toString().trim();
		source.put("cass7Amt", (cass7Amt.length() == 0) ? 0 : (nf.parse(cass7Amt).intValue()));
		String cass8Amt = ((Button) findViewById(R.id.cassette8)).getText().toString().trim();
		source.put("cass8Amt", (cass8Amt.length() == 0) ? 0 : (nf.parse(cass8Amt).intValue()));
		
		// The method name decides which progress dialog the task shows and how onPostExecute reads
		// the reply.
		if(terminalStore.newTerminal==false) {
    		mTask = new TerminalTask("UpdateTerminalWithTableVersion");
		}
		else {
    		mTask = new TerminalTask("InsertNewTerminalWithTableVersion");
		}
		mTask.execute(source);
		
	}

	/**
	 * Hands the whole store to the next instance, including the fetched DataSet and the loaded
	 * flags; onCreate reads it back through getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		super.onRetainNonConfigurationInstance();
		return terminalStore;
	}

	@Override
	public void onPause()
	{
		super.onPause();
    	
		// Cancelling makes each task's onCancelled remove its dialog, and onResume fetches again
		// if the details never arrived.
		if(mTask != null && (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mTask.cancel(true);
		}
		
		if(mInsertContactTask != null && (mInsertContactTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mInsertContactTask.cancel(true);
		}
		
		if(locator != null) {
			locator.StopListener();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(locator != null) {
			locator.StartListener();
		}	    	
		// Fetches again only when the last task was cancelled and no DataSet was stored, which
		// means a fetch interrupted by onPause; an interrupted save is not sent again.
		if(mTask != null && mTask.isCancelled() && terminalStore.terminal == null) {
			getTerminal(getIntent());
		}
	}
	
	@Override
    protected void onNewIntent(final Intent intent) {
		
    	super.onNewIntent(intent);
    	// setIntent makes later getIntent calls, such as those from refresh and onSearchRequested,
    	// see this intent instead of the one that created the activity.
    	setIntent(intent);
    	
    	String action = intent.getAction();
    	if (Intent.ACTION_SEARCH.equals(action)) {
    		onSearchRequested();
    	} else if(Intent.ACTION_VIEW.equals(action)) {
    		// A new store for ACTION_VIEW drops the previous terminal's data and flags before the
    		// fetch, while the search branch keeps the current store.
    		terminalStore = new TerminalDataStore();
    		getTerminal(intent);
    	}
    }

    
    /**
     * Ids 1 to 8 each build a list dialog over terminalStore.denominations and write the picked
     * text as the label of the matching cassette button. Every other id goes to the superclass,
     * including 1000 and 1004 shown by the tasks. Android caches a dialog created this way under
     * its id, so later showDialog calls reuse it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	switch(id) {
	        
	        case CASSETTE_DENOMINATION_1:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										// Reads the picked text back from the dialog's own
										// adapter, which holds the same list as denominations.
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette1)).setText(choice);
									}
								});
				return builder.create();
				
	        case CASSETTE_DENOMINATION_2:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette2)).setText(choice);
									}
								});
				return builder.create();	            
	            
	        case CASSETTE_DENOMINATION_3:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette3)).setText(choice);
									}
								});
				return builder.create();
	            
	        case CASSETTE_DENOMINATION_4:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette4)).setText(choice);
									}
								});
				return builder.create();
	            
	        case CASSETTE_DENOMINATION_5:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette5)).setText(choice);
									}
								});
				return builder.create();
	            
	        case CASSETTE_DENOMINATION_6:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette6)).setText(choice);
									}
								});
				return builder.create();
	            
	        case CASSETTE_DENOMINATION_7:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette7)).setText(choice);
									}
								});
				return builder.create();
	            
	        case CASSETTE_DENOMINATION_8:
				builder.setAdapter(
						new ArrayAdapter<String>(
								this, 
								android.R.layout.simple_spinner_dropdown_item, 
								terminalStore.denominations), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int position) { 
										String choice = (String) ((AlertDialog) dialog)
												.getListView().getAdapter().getItem(position);
										((Button) findViewById(R.id.cassette8)).setText(choice);
									}
								});
				return builder.create();
	            
	        default:
	        	return super.onCreateDialog(id);
    	}
    }
    
    
    /**
     * Fills the inflated layout from terminalStore.terminal. Tables are found by name, and each
     * lookup spinner is built only when its table exists and its loaded flag is false; for an
     * existing terminal it preselects the row whose id equals the same column in row 0 of
     * TerminalDetails. Field values, cassettes and surcharge modes are written once per store,
     * guarded by initialized, and the listeners are attached at the end either way.
     */
    private void loadTerminalData() {
    	
    	/*
	     * if terminal information was not retrieved, exit.
	     */
	    if(terminalStore.terminal == null) {
	        // With no fetched DataSet there is nothing to show, so the screen closes.
	        finish();
	        return;
	    }
	    
    	DataTable partners = null;
    	DataTable locations = null;
    	DataTable terminalInfo = null;
    	DataTable states = null;
    	DataTable commTypes = null;
    	DataTable terminalStatuses = null;
    	DataTable makeModels = null;

    	// Tables with other names are ignored; if two tables share a name, the later one wins.
    	for(DataTable table : terminalStore.terminal.getTables()) {
    		String tableName = table.getTableName();
    		
    		if(tableName.equals("MyPartnersList")) {
    			partners = table;
    		} else if(tableName.equals("LocationsList")) {
    			locations = table;
    		} else if(tableName.equals("StatesList")) {
    			states = table;
    		} else if(tableName.equals("CommTypeList")) {
    			commTypes = table;
    		} else if(tableName.equals("TermStatusesList")) {
    			terminalStatuses = table;
    		} else if(tableName.equals("TerminalMakeModels")) {
    			makeModels = table;
    		} else if(tableName.equals("TerminalDetails")) {
    			terminalInfo = table;
    		}
    	}
    	
    	((TextView) findViewById(R.id.terminal_id)).setText(terminalStore.terminalID);
    	// Both branches enable the partner spinner only for a new terminal, so an existing
    	// terminal's partner is shown but cannot be changed.
    	if(partners != null && !terminalStore.partnersLoaded) {   
    		
    		int selectLocation = -1;
    		int currPos = 0;
    		Spinner spin = (Spinner) findViewById(R.id.partner);
    		ArrayList<TMSSpinnerData> partnersList = new ArrayList<TMSSpinnerData>();
			
			for (DataRow partnerRow : partners.getRows()) {
				String tmpId = partnerRow.get("PartnerID").trim();
				String tmpName = partnerRow.get("BusinessName").trim();
				partnersList.add(new TMSSpinnerData(tmpId, tmpName));
				String partnerID = null;
				if(terminalInfo != null) {
					partnerID = terminalInfo.getRow(0).get("PartnerID"); //active partner ID
				}
				// The selection is the last matching position; with no match, or for a new
				// terminal, the spinner keeps its first item.
				if(terminalStore.newTerminal == false && partnerID != null && partnerID.trim().equals(tmpId)) {
					selectLocation = currPos;
				}
				currPos++;
			}
	    	ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
	    			this, R.layout.simple_spinner_item, partnersList);
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spin.setAdapter(adapter);
	    	if(selectLocation >= 0) {
	    		spin.setSelection(selectLocation);
	    	}
	    	terminalStore.partnersLoaded = true;
	    	
	    	//-- Enable partner selection if this is a new terminal:
			if(terminalStore.newTerminal == true) {
				spin.setEnabled(true);
			} else {
				spin.setEnabled(false);
			}
			
    	}	else {
    		Spinner spin = (Spinner) findViewById(R.id.partner);
    		//-- Enable partner selection if this is a new terminal:
			if(terminalStore.newTerminal == true) {
				spin.setEnabled(true);
			} else {
				spin.setEnabled(false);
			}
    	}
    	if(locations != null && !terminalStore.locationsLoaded) {
    		
    		int selectLocation = -1;
    		int currPos = 0;
    		Spinner spin = (Spinner) findViewById(R.id.location_type);
    		ArrayList<TMSSpinnerData> locationsList = new ArrayList<TMSSpinnerData>();
			
			for (DataRow locationRow : locations.getRows()) {
				String tmpId = locationRow.get("locationTypeID").trim();
				String tmpName = locationRow.get("locationTypeName").trim();
				locationsList.add(new TMSSpinnerData(tmpId, tmpName));
				String locationTypeID = null;
				if(terminalInfo != null) {
					locationTypeID = terminalInfo.getRow(0).get("locationTypeID");
				}
				if(terminalStore.newTerminal == false && locationTypeID != null && locationTypeID.trim().equals(tmpId)) {
					selectLocation = currPos;
				}
				currPos++;
			}
	    	ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
	    			this, R.layout.simple_spinner_item, locationsList);
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spin.setAdapter(adapter);
	    	if(selectLocation >= 0) {
	    		spin.setSelection(selectLocation);
	    	}
	    	terminalStore.locationsLoaded = true;
    	}
    	if(states != null && !terminalStore.statesLoaded) {
    		
    		int selectLocation = -1;
    		int currPos = 0;
    		Spinner spin = (Spinner) findViewById(R.id.state);
    		Spinner spinOwner = (Spinner) findViewById(R.id.terminal_owner_state);
    		ArrayList<TMSSpinnerData> statesList = new ArrayList<TMSSpinnerData>();
			
			for (DataRow stateRow : states.getRows()) {
				String tmpId = stateRow.get("StateCode").trim();
				String tmpName = stateRow.get("StateName").trim();
				String tmpCountryCode = stateRow.get("countryCode").trim();
				statesList.add(new TMSSpinnerData(tmpId, tmpName, tmpCountryCode));
				String stateCode = null;
				if(terminalInfo != null) {
					stateCode = terminalInfo.getRow(0).get("StateCode");
				}
				if(terminalStore.newTerminal == false  && stateCode != null && stateCode.trim().equals(tmpId)) {
					selectLocation = currPos;
				}
				currPos++;
			}
	    	ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
	    			this, R.layout.simple_spinner_item, statesList);
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spin.setAdapter(adapter);
	    	// One adapter backs both the terminal and the owner state spinners, so they list the
	    	// same states; only the terminal spinner gets a preselection.
	    	spinOwner.setAdapter(adapter);
	    	if(selectLocation >= 0) {
	    		spin.setSelection(selectLocation);
	    	}
	    	terminalStore.statesLoaded = true;
    	}
    	if(commTypes != null && !terminalStore.commTypesLoaded) {
    		
    		int selectLocation = -1;
    		int currPos = 0;
    		Spinner spin = (Spinner) findViewById(R.id.comm_type);
    		ArrayList<TMSSpinnerData> commTypesList = new ArrayList<TMSSpinnerData>();
			
			for (DataRow commTypeRow : commTypes.getRows()) {
				String tmpId = commTypeRow.get("ConnID").trim();
				String tmpName = commTypeRow.get("Description").trim();
				commTypesList.add(new TMSSpinnerData(tmpId, tmpName));
				String commTypeID = null;
				if(terminalInfo != null) {
					commTypeID = terminalInfo.getRow(0).get("ConnID");
				}
				if(terminalStore.newTerminal == false && commTypeID != null && commTypeID.trim().equals(tmpId)) {
					selectLocation = currPos;
				}
				currPos++;
			}
	    	ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
	    			this, R.layout.simple_spinner_item, commTypesList);
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spin.setAdapter(adapter);
	    	if(selectLocation >= 0) {
	    		spin.setSelection(selectLocation);
	    	}
	    	terminalStore.commTypesLoaded = true;
    	}
    	if(terminalStatuses != null && !terminalStore.statusesLoaded) {
    		
    		int selectLocation = -1;
    		int currPos = 0;
    		Spinner spin = (Spinner) findViewById(R.id.status);
    		ArrayList<TMSSpinnerData> statusesList = new ArrayList<TMSSpinnerData>();
			
			for (DataRow statusRow : terminalStatuses.getRows()) {
				String tmpId = statusRow.get("Status").trim();
				String tmpName = statusRow.get("StatusName").trim();
				String tmpSequence = statusRow.get("Sequence").trim();
				statusesList.add(new TMSSpinnerData(tmpId, tmpName, tmpSequence));
				String terminalStatusID = null;
				if(terminalInfo != null) {
					terminalStatusID = terminalInfo.getRow(0).get("Status");
				}
				if(terminalStore.newTerminal == false && terminalStatusID != null && terminalStatusID.trim().equals(tmpId)) {
					selectLocation = currPos;
				}
				currPos++;
			}
	    	ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
	    			this, R.layout.simple_spinner_item, statusesList);
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spin.setAdapter(adapter);
	    	if(selectLocation >= 0) {
	    		spin.setSelection(selectLocation);
	    	}
	    	terminalStore.statusesLoaded = true;
    	}
    	if(makeModels != null && !terminalStore.makeModelsLoaded) {
    		
    		int selectLocation = -1;
    		int currPos = 0;
    		Spinner spin = (Spinner) findViewById(R.id.make_model);
    		ArrayList<TMSSpinnerData> makeModelsList = new ArrayList<TMSSpinnerData>();
			
			for (DataRow makeModelRow : makeModels.getRows()) {
				String tmpId = makeModelRow.get("ModelID").trim();
				String tmpName = makeModelRow.get("MakeModel").trim();
				// SupportsPercentageSurchg is passed as the third value; the surcharge listeners
				// parse the selected make/model item's extra as a boolean to decide whether
				// percentage mode is allowed.
				String tmpChkSurchargePercent = makeModelRow.get("SupportsPercentageSurchg").trim();
				makeModelsList.add(new TMSSpinnerData(tmpId, tmpName, tmpChkSurchargePercent));
				String terminalModelID = null;
				if(terminalInfo != null) {
					terminalModelID = terminalInfo.getRow(0).get("ModelID");
				}
				if(terminalStore.newTerminal == false && terminalModelID != null && terminalModelID.trim().equals(tmpId)) {
					selectLocation = currPos;
				}
				currPos++;
			}
	    	ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
	    			this, R.layout.simple_spinner_item, makeModelsList);
	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	spin.setAdapter(adapter);
	    	if(selectLocation >= 0) {
	    		spin.setSelection(selectLocation);
	    	}
	    	terminalStore.makeModelsLoaded = true;
	    	
	    	
    	}
    	
    	// Field values are written only for an existing terminal whose details arrived, and only
    	// once per store, so the user's edits survive this method running again unless refresh or
    	// an API 11+ rotation clears initialized.
    	if(terminalStore.initialized == false && terminalStore.newTerminal == false && terminalInfo != null)
    	{
    		DataRow terminalDetail = terminalInfo.getRow(0);
    		
    		String deviceTypeID = terminalDetail.getValue("DeviceTypeID");
    		if(deviceTypeID != null)
    		{
    			// This runs after the make/model block above, so the placeholder adapter replaces
    			// the model list. isPosType is only ever set to true in this class, so it stays
    			// true for the life of the activity.
    			if(deviceTypeID.equals("2"))  // if device type  is POS
    			{
    				isPosType = true;
    				posModelID = terminalInfo.getRow(0).get("ModelID");
    				 hideSurchargeFields();
    				 disableMakeModelEditForPosType();
    				
    			}
    		}  		
    		
    		((EditText) findViewById(R.id.location_name)).setText(terminalDetail.getValue("LocationName"));
    		((EditText) findViewById(R.id.address_line_1)).setText(terminalDetail.getValue("AddressLine1"));
    		((EditText) findViewById(R.id.address_line_2)).setText(terminalDetail.getValue("AddressLine2"));
    		((EditText) findViewById(R.id.city)).setText(terminalDetail.getValue("City"));
    		((EditText) findViewById(R.id.zipcode)).setText(terminalDetail.getValue("PostalCode"));
    		((EditText) findViewById(R.id.phone)).setText(terminalDetail.getValue("PhoneNumber"));
    		((EditText) findViewById(R.id.machine_serial_number)).setText(terminalDetail.getValue("machineSerialNumber"));
    		((EditText) findViewById(R.id.vepp_serial_number)).setText(terminalDetail.getValue("veppSerialNumber"));
    		((EditText) findViewById(R.id.software_version)).setText(terminalDetail.getValue("softwareVersion"));
    		((EditText) findViewById(R.id.firmware_version)).setText(terminalDetail.getValue("firmwareVersion"));
    		((EditText) findViewById(R.id.table_version)).setText(terminalDetail.getValue("tableVersion"));
    		// A TR31Status of "true" shows Enabled, any other non-null text shows Disabled, and
    		// null leaves the label as laid out.
    		String tr31Info = terminalDetail.getValue("TR31Status");
    		if(tr31Info != null) {
    			if(tr31Info.equals("true")) {
    				((TextView) findViewById(R.id.tr31_status)).setText("Enabled");
    			} else {
    				((TextView) findViewById(R.id.tr31_status)).setText("Disabled");
    			}
    		}    		
    		((ToggleButton) findViewById(R.id.auto_cash_loads)).setChecked(
    				Boolean.parseBoolean(terminalDetail.getValue("AutoCashLoad")));
    		
    		/*
    		 * set cassette information.
    		 */
    		Spinner cassetteCountSpin = (Spinner) findViewById(R.id.cassette_count);
    		// Selects position count minus one, so four cassettes select position 3. Each stored
    		// denomination is formatted as currency, so "20" becomes "$20.00" in a US locale;
    		// cassettes above the count are left as they are.
    		int numCassettes = determineNumberOfCassettes(terminalDetail);
    		cassetteCountSpin.setSelection( numCassettes-1, true );
    		
    		NumberFormat nf = NumberFormat.getCurrencyInstance();
    		EnableCassette(CASSETTE_DENOMINATION_1, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom1"))));
    		if(numCassettes > 1) {
    			EnableCassette(CASSETTE_DENOMINATION_2, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom2"))));
    		} if(numCassettes > 2) {
    			EnableCassette(CASSETTE_DENOMINATION_3, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom3"))));
    		} if(numCassettes > 3) {
    			EnableCassette(CASSETTE_DENOMINATION_4, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom4"))));
    		} if(numCassettes > 4) {
    			EnableCassette(CASSETTE_DENOMINATION_5, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom5"))));
    		} if(numCassettes > 5) {
    			EnableCassette(CASSETTE_DENOMINATION_6, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom6"))));
    		} if(numCassettes > 6) {
    			EnableCassette(CASSETTE_DENOMINATION_7, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom7"))));
    		} if(numCassettes > 7) {
    			EnableCassette(CASSETTE_DENOMINATION_8, nf.format(Double.parseDouble(terminalDetail.getValue("CassDenom8"))));
    		}
    		
    		// day close option
    		Boolean dayCloseOption = Boolean.parseBoolean(terminalDetail.getValue("termDayClose")); 
        	// Boolean.parseBoolean is true only for "true" in any letter case, which selects
        	// position 0; any other value, or null, selects position 1.
        	Spinner chkDayCloseOpt = (Spinner) findViewById(R.id.initiates_day_close);
        	if(dayCloseOption){
        		chkDayCloseOpt.setSelection(0, true);        		
        	} else {
        		chkDayCloseOpt.setSelection(1, true);
        	}
        	
        	
        	//surcharge option
        	Boolean surchargeOption = Boolean.parseBoolean(terminalDetail.getValue("SurchargeAmtOptionSelected")); 
        	Spinner chkSurchOpt = (Spinner) findViewById(R.id.surcharge_details);
    		Boolean emvReadyOption = Boolean.parseBoolean(terminalDetail.getValue("EMVReady")); 
        	ToggleButton emvReady = ((ToggleButton) findViewById(R.id.emvReady_Toggle));
        	emvReady.setChecked(emvReadyOption);
        	
        	//credit surcharge option
        	String strMaxMarkup = terminalDetail.getValue("CreditMarkupMaximum");
        	String strMinMarkup = terminalDetail.getValue("CreditMarkupMinimum");
        	String strCreditPercent = terminalDetail.getValue("CreditMarkupPercent");
    		// Amount mode means CreditMarkup is present and CreditMarkupPercent is absent;
    		// greaterMaxOption means percent mode with no minimum, so the stored bound is a
    		// maximum. For example, percent "0.03", minimum "2.00" and maximum null give percent
    		// mode, greaterMaxOption false, greater/lesser position 0, markup field "2.00" and
    		// percent field "3.00".
    		boolean markupAmountOption = (terminalDetail.getValue("CreditMarkup") != null && strCreditPercent == null) ? true : false;
        	boolean greaterMaxOption = (!markupAmountOption && strMinMarkup == null) ? true : false;
        	Spinner chkCreditSurchOpt = (Spinner) findViewById(R.id.credit_surcharge_details);
        	
        	((EditText) findViewById(R.id.surcharge_amount)).setText(terminalDetail.getValue("FinalSurchargeAmt"));
        	// Amount mode clears and hides the percent field and hides the greater/lesser
        	// controls. Percent mode shows them and fills in the stored percentage as it is,
        	// unlike the credit percent, which is multiplied by 100.
        	if(surchargeOption){
        		chkSurchOpt.setSelection(0, true);
        		EditText t = ((EditText) findViewById(R.id.surcharge_percent));
        		t.setText("");
        		t.setVisibility(View.INVISIBLE);
        		findViewById(R.id.surcharge_percent_sign).setVisibility(View.INVISIBLE);
        		findViewById(R.id.surcharge_greater_lesser_label).setVisibility(View.GONE);
        		findViewById(R.id.surcharge_greater_lesser).setVisibility(View.GONE);
        	} else {
            	chkSurchOpt.setSelection(1, true);   
            	EditText t = ((EditText) findViewById(R.id.surcharge_percent));
            	t.setVisibility(View.VISIBLE);
        		t.setText(terminalDetail.getValue("FinalSurchargePercentage"));
        		findViewById(R.id.surcharge_percent_sign).setVisibility(View.VISIBLE);
        		findViewById(R.id.surcharge_greater_lesser_label).setVisibility(View.VISIBLE);
        		findViewById(R.id.surcharge_greater_lesser).setVisibility(View.VISIBLE);
        		
        	}
        	
        	// UseGreaterOptionSelected "true" selects position 0, matching saveDataTask, which
        	// sends useGreaterSelected as position 0.
        	Boolean greaterOption = Boolean.parseBoolean(terminalDetail.getValue("UseGreaterOptionSelected")); 
        	Spinner chkGreaterOpt = (Spinner) findViewById(R.id.surcharge_greater_lesser);
        	 if(greaterOption){
        		chkGreaterOpt.setSelection(0, true); 
        	} else {
        		chkGreaterOpt.setSelection(1, true); 
        	}
        	 // In percent mode, the greater/lesser spinner is shown again after its selection is
        	 // set.
        	 if(!surchargeOption)
        		 findViewById(R.id.surcharge_greater_lesser).setVisibility(View.VISIBLE);

        	 
        	 if(markupAmountOption){
        		 chkCreditSurchOpt.setSelection(0, true);
        		EditText t = ((EditText) findViewById(R.id.credit_surcharge_percent));
           		t.setText("");
           		t.setVisibility(View.INVISIBLE);
           		findViewById(R.id.credit_surcharge_percent_sign).setVisibility(View.INVISIBLE);
           		findViewById(R.id.credit_surcharge_greater_lesser_label).setVisibility(View.GONE);
           		findViewById(R.id.credit_surcharge_greater_lesser).setVisibility(View.GONE);
        	 } else {
        		 chkCreditSurchOpt.setSelection(1, true); 
        		 ((EditText) findViewById(R.id.credit_surcharge_percent)).setVisibility(View.VISIBLE);
        		 findViewById(R.id.credit_surcharge_percent_sign).setVisibility(View.VISIBLE);
        		 findViewById(R.id.credit_surcharge_greater_lesser_label).setVisibility(View.VISIBLE);
        		 findViewById(R.id.credit_surcharge_greater_lesser).setVisibility(View.VISIBLE);
 
        	 }
        	 
        	 Spinner chkCreditGreaterOpt = (Spinner) findViewById(R.id.credit_surcharge_greater_lesser);
          	 // greaterMaxOption maps to position 1, the less-than choice; this mirrors
          	 // saveDataTask, where position 0 writes the minimum and any other position writes the
          	 // maximum.
          	 if(greaterMaxOption){
          		chkCreditGreaterOpt.setSelection(1, true); 
          	} else {
          		chkCreditGreaterOpt.setSelection(0, true); 
          	}
          	
        	 EditText tmpExtiosCreditMU = ((EditText) findViewById(R.id.terminal_credit_card_surcharge_markup));
        	 double markup = 0;
        	 // The markup field shows the fixed markup in amount mode; otherwise it shows the
        	 // stored bound, the maximum when greaterMaxOption is set and the minimum otherwise,
        	 // with blank or null read as 0. markupAmountOption already proved CreditMarkup
        	 // non-null, so s.length() is reached only with a value.
        	 if(markupAmountOption) {
        		 //final markup amount
     			String s = terminalDetail.getValue("CreditMarkup");
     			markup = (s.length() > 0) ? Double.parseDouble(s) : 0;
     			findViewById(R.id.credit_surcharge_percent_sign).setVisibility(View.INVISIBLE);
         		findViewById(R.id.credit_surcharge_greater_lesser_label).setVisibility(View.GONE);
         		findViewById(R.id.credit_surcharge_greater_lesser).setVisibility(View.GONE);
     		} else { 
     			//final markup amount percent
     			if(strCreditPercent != null && strCreditPercent.length() > 0 ){
	    			// The credit percent is stored as a fraction and shown times 100 with two
	    			// decimals, the inverse of saveDataTask's division; for example, 0.035 is
	    			// shown as "3.50".
	    			markup = Double.parseDouble(strCreditPercent)*(double)100;
     				((EditText) findViewById(R.id.credit_surcharge_percent)).setText(String.format("%.2f", markup));
     			}
     			if(greaterMaxOption) {
     				//maximum range
     				markup = (strMaxMarkup != null && strMaxMarkup.length() > 0) ? Double.parseDouble(strMaxMarkup) : 0;
     			} else { 
     				//minimum range
     				markup = (strMinMarkup != null && strMinMarkup.length() > 0) ? Double.parseDouble(strMinMarkup) : 0;
     			}
     		}
        	 tmpExtiosCreditMU.setText(String.format("%.2f", markup));
    		
    		// Listeners are attached after the fields are set; this branch is only for an existing
    		// terminal, so the owner section ends up hidden.
    		initOnClickHandlers();
    		showOrHideTerminalOwnerInfo();
    		terminalStore.initialized = true;
    	}
    	else
    	{
    		((EditText) findViewById(R.id.terminal_credit_card_surcharge_markup)).setText("0.00");
    		initOnClickHandlers();
    	}
    }
    /**
     * Hides both surcharge sections for a POS device; saveDataTask still reads the hidden spinners
     * and fields, so their current values are still sent.
     */
    private void hideSurchargeFields(){


        findViewById(R.id.surcharge_details_label).setVisibility(View.GONE);
        findViewById(R.id.surcharge_details).setVisibility(View.GONE);
        findViewById(R.id.surcharge_table_layout_1).setVisibility(View.GONE);
        findViewById(R.id.surcharge_greater_lesser_label).setVisibility(View.GONE);
        findViewById(R.id.surcharge_greater_lesser).setVisibility(View.GONE);
        
        findViewById(R.id.credit_surcharge_details_label).setVisibility(View.GONE);
        findViewById(R.id.credit_surcharge_details).setVisibility(View.GONE);
        findViewById(R.id.surcharge_table_layout_2).setVisibility(View.GONE);
        findViewById(R.id.credit_surcharge_greater_lesser_label).setVisibility(View.GONE);
        findViewById(R.id.credit_surcharge_greater_lesser).setVisibility(View.GONE);
	
    }
    /**
     * The placeholder item has an empty id and an empty extra, and the surcharge listeners parse
     * that extra as false, so percentage mode is refused for a POS device.
     */
    private void disableMakeModelEditForPosType(){
    	Spinner make_model_Spin = (Spinner) findViewById(R.id.make_model);
		ArrayList<TMSSpinnerData> makeModelList = new ArrayList<TMSSpinnerData>();
		makeModelList.add(new TMSSpinnerData("","PX - POS",""));
		ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(
    			this, R.layout.simple_spinner_item, makeModelList);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	make_model_Spin.setAdapter(adapter);
    	make_model_Spin.setSelection(0);
    	make_model_Spin.setEnabled(false);    		
    }
    
    /**
     * The owner section is visible only for a new terminal, the only case in which
     * validateTerminalOwnerData and addNewContact run.
     */
    private void showOrHideTerminalOwnerInfo() {
    	LinearLayout terminalOwnerInfo = (LinearLayout) findViewById(R.id.terminal_owner_info_layout);
    	if(terminalStore.newTerminal == true) {
    		terminalOwnerInfo.setVisibility(View.VISIBLE);
     	} else {
     		terminalOwnerInfo.setVisibility(View.GONE);
     	}    	
    }
    
    /**
     * Called at the end of every loadTerminalData run; each call replaces the listeners already
     * set on the same views instead of adding more.
     */
    private void initOnClickHandlers() {
    	
    	((TextView) findViewById(R.id.terminal_id)).setOnClickListener(new View.OnClickListener() {
			// Tapping the terminal ID opens the overview with FLAG_ACTIVITY_CLEAR_TOP, which
			// brings an existing overview instance to the top and removes the activities above it.
			public void onClick(View v) {

				//-- get the terminal overview activity to perform the specified action:
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(TerminalGeneralInfo.this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalStore.terminalID);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
    	});
    	
    	((Button) findViewById(R.id.use_current_location)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			findCurrentLocation();
			}
    	});
    	
    	Spinner cassettes = (Spinner) findViewById(R.id.cassette_count);
    	cassettes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Position p enables cassettes 2 to p+1 and disables p+2 to 8; this listener leaves
			// cassette 1 alone. For example, position 3 enables 2 through the String overload,
			// then 2 to 4 through the range overload, and disables 5 to 8.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if(position > 0) {
					// The "" argument selects the single-cassette overload, which keeps a current
					// label or sets "$20.00"; the range overload returns without work when start
					// equals end, so cassette 2 alone needs this call.
					EnableCassette(2, "");
					if(position > 1) {
						EnableCassette(2, 3);
						if(position > 2) {
							EnableCassette(2, 4);
							if(position > 3) {
								EnableCassette(2, 5);
								if(position > 4) {
									EnableCassette(2, 6);
									if(position > 5) {
										EnableCassette(2, 7);
										if(position > 6) {
											EnableCassette(2, 8);
										} else {
											// The single-argument form is used because
											// DisableCassette(8, 8) would return without disabling
											// anything; unlike the range form, it leaves the hint
											// unchanged.
											DisableCassette(8);
										}
									} else {
										DisableCassette(7, 8);
									}
								} else {
									DisableCassette(6, 8);
								}
							} else {
								DisableCassette(5, 8);
							}
						} else {
							DisableCassette(4, 8);
						}
					} else {
						DisableCassette(3, 8);
					}
				} else {
					DisableCassette(2, 8);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) { }
    		
    	});
    	
    	// Wires the dialogs for the count selected now; if the spinner cannot be read, the count
    	// is 0 and no buttons are wired.
    	int numCass = 0;
    	try {
        	Spinner cassetteSpin = (Spinner) findViewById(R.id.cassette_count);
			numCass = (int) (cassetteSpin.getSelectedItemId() + 1);
		} catch (Exception e) {
			numCass = 0;
		}
		assignOnClickToCassettes(numCass);
		
    	Spinner surchgamount = (Spinner) findViewById(R.id.surcharge_details);
    	surchgamount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// Percentage mode is allowed only when the selected make/model's extra parses as
				// true. Otherwise a toast appears and the spinner is forced back to 0, which calls
				// this listener again with pos 0 and hides the percent controls.
				if(pos == 1) {
					Spinner make_model_Spin = (Spinner) findViewById(R.id.make_model);
					boolean enableSurchg = Boolean.parseBoolean(((TMSSpinnerData) make_model_Spin.getSelectedItem()).extra);
					if(enableSurchg == false) {
						Toast.makeText(TerminalGeneralInfo.this, 
								getString(R.string.gi_error_surcharge_amount_percent), Toast.LENGTH_LONG).show();
						Spinner chkSurchOpt = (Spinner) findViewById(R.id.surcharge_details);
						chkSurchOpt.setSelection(0, true);
						return;
					}
				}
				EditText surcharge_percent_view = (EditText) findViewById(R.id.surcharge_percent);
				
				switch(pos) {
					case 0: // Amount
						surcharge_percent_view.setText("");
						surcharge_percent_view.setVisibility(View.INVISIBLE);
						findViewById(R.id.surcharge_percent_sign).setVisibility(View.INVISIBLE);
						findViewById(R.id.surcharge_greater_lesser_label).setVisibility(View.GONE);
						findViewById(R.id.surcharge_greater_lesser).setVisibility(View.GONE);
						break;
					case 1: // Percentage
						surcharge_percent_view.setVisibility(View.VISIBLE);
						findViewById(R.id.surcharge_percent_sign).setVisibility(View.VISIBLE);
						findViewById(R.id.surcharge_greater_lesser_label).setVisibility(View.VISIBLE);
						findViewById(R.id.surcharge_greater_lesser).setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
    	
    	
    	Spinner creditSurchargeDetails = (Spinner) findViewById(R.id.credit_surcharge_details);
    	creditSurchargeDetails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Same rule as the debit listener above, applied to the credit surcharge controls;
			// forcing position 0 re-enters this listener and hides the credit percent field, sign
			// and greater/lesser controls.
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				//only allow percentage selection if supported by the device.
				if(position == 1) {
					Spinner make_model_Spin = (Spinner) findViewById(R.id.make_model);
					boolean enableSurchg = Boolean.parseBoolean(((TMSSpinnerData) make_model_Spin.getSelectedItem()).extra);
					if(enableSurchg == false) {
						Toast.makeText(TerminalGeneralInfo.this, 
								getString(R.string.gi_error_surcharge_amount_percent), Toast.LENGTH_LONG).show();
						Spinner chkSurchOpt = (Spinner) findViewById(R.id.credit_surcharge_details);
						chkSurchOpt.setSelection(0, true);
						return;
					}
				}
				EditText surcharge_percent_view = (EditText) findViewById(R.id.credit_surcharge_percent);
				if(position == 0) {//amount 
					surcharge_percent_view.setText("");
					surcharge_percent_view.setVisibility(View.INVISIBLE);
					findViewById(R.id.credit_surcharge_percent_sign).setVisibility(View.INVISIBLE);
					findViewById(R.id.credit_surcharge_greater_lesser_label).setVisibility(View.GONE);
					findViewById(R.id.credit_surcharge_greater_lesser).setVisibility(View.GONE);
				}
				if(position == 1) {//percent
					surcharge_percent_view.setVisibility(View.VISIBLE);
					findViewById(R.id.credit_surcharge_percent_sign).setVisibility(View.VISIBLE);
					findViewById(R.id.credit_surcharge_greater_lesser_label).setVisibility(View.VISIBLE);
					findViewById(R.id.credit_surcharge_greater_lesser).setVisibility(View.VISIBLE);
				}

			}

			public void onNothingSelected(AdapterView<?> arg0) { }
		});    	
    	
    	((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveClicked();
			}
    	});

    	((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CancelClicked();
			}
    	});
    	
    }
    
    private void SaveClicked() {
    	
    	String tempName = ((EditText) findViewById(R.id.location_name)).getText().toString().trim();
    	if(tempName.length() == 0) {
    		Toast.makeText(this, getString(R.string.gi_error_location_name), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	String tempLine1 = ((EditText) findViewById(R.id.address_line_1)).getText().toString().trim();
    	if(tempLine1.length() == 0) {
    		Toast.makeText(this, getString(R.string.gi_error_address_line_1), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	String tempCity = ((EditText) findViewById(R.id.city)).getText().toString().trim();
    	if(tempCity.length() == 0) {
    		Toast.makeText(this, getString(R.string.gi_error_city), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	String tempZip = ((EditText) findViewById(R.id.zipcode)).getText().toString().trim();
    	if(tempZip.length() == 0) {
    		Toast.makeText(this, getString(R.string.gi_error_zip), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	EditText txtPhone = (EditText) findViewById(R.id.phone);
    	String tempPhone = txtPhone.getText().toString().trim();
    	if(tempPhone.length() == 0) {
    		Toast.makeText(this, getString(R.string.gi_error_phone_1), Toast.LENGTH_LONG).show();
    		return;
    	}
    	// Removes runs of characters other than letters, digits and underscore, then requires
    	// exactly ten remaining characters; "(555) 010-1234" becomes "5550101234" and is rewritten
    	// as "(555) 010-1234".
    	String digitsOnly = Pattern.compile("\\W+").matcher(tempPhone).replaceAll("");
    	if(digitsOnly.length() != 10) {
    		Toast.makeText(this, getString(R.string.gi_error_phone_2), Toast.LENGTH_LONG).show();
    		return;
    	}
    	String formattedPhone = String.format("(%s) %s-%s", 
    			digitsOnly.substring(0, 3), digitsOnly.substring(3, 6), digitsOnly.substring(6, 10));
    	
    	String tmpSurchargeAmt = ((EditText) findViewById(R.id.surcharge_amount)).getText().toString().trim();
    	if (tmpSurchargeAmt.length() > 0){
    		// Amounts above 30.00 are rejected, while 30.00 itself passes; a blank amount skips
    		// the check.
    		if (Double.parseDouble(tmpSurchargeAmt) > 30.00) {
    			Toast.makeText(this, getString(R.string.gi_error_surcharge_limit), Toast.LENGTH_LONG).show();
    			return;
    		}
    	}
    	
    	if(terminalStore.newTerminal) {
    		if(validateTerminalOwnerData() == false) {
    			return;
    		}
    	}
    	
    	// surcharge percentage cannot be zero when a minimum amount is entered
    	
    	if (((Spinner) findViewById(R.id.surcharge_details)).getSelectedItemId() == 1 //surcharge percentage is selected
    		&& ((Spinner) findViewById(R.id.surcharge_greater_lesser)).getSelectedItemId() == 0 //greater than
    		&& !tmpSurchargeAmt.isEmpty() 
    		&& (Double.parseDouble(tmpSurchargeAmt) > 0))//amount entered
    	{
    		// Reached for percentage mode with greater-than and an amount above 0; a percent
    		// entered as 0 is rejected here, while a blank percent passes.
    		String tmpSurchargePercent = ((EditText) findViewById(R.id.surcharge_percent)).getText().toString().trim();
    		if(!tmpSurchargePercent.isEmpty() && Double.parseDouble(tmpSurchargePercent) == 0) { //surcharge percentage is zero
    			Toast.makeText(this, getString(R.string.gi_error_invalid_surcharge), Toast.LENGTH_LONG).show();
    			return;
    		}
    	}
    	// Credit version of the same rule, where the markup field acts as the minimum amount.
    	if (((Spinner) findViewById(R.id.credit_surcharge_details)).getSelectedItemId() == 1 //credit surcharge percentage is selected
    		&& ((Spinner) findViewById(R.id.credit_surcharge_greater_lesser)).getSelectedItemId() == 0) //greater than
    		{
        		String tmpCreditSurchargeMarkup = ((EditText) findViewById(R.id.terminal_credit_card_surcharge_markup)).getText().toString().trim();
        		if(!tmpCreditSurchargeMarkup.isEmpty() && (Double.parseDouble(tmpCreditSurchargeMarkup) > 0))
        		{
                   	String tmpCreditSurchargePercent = ((EditText) findViewById(R.id.credit_surcharge_percent)).getText().toString().trim();
        			if(!tmpCreditSurchargePercent.isEmpty() && Double.parseDouble(tmpCreditSurchargePercent) == 0) { //credit surcharge percentage is zero
        				Toast.makeText(this, getString(R.string.gi_error_invalid_credit_surcharge), Toast.LENGTH_LONG).show();
        				return;    				
        			}
        		}
    		}   	
    	
		// Written back before saveDataTask, which reads this field again and sends the formatted
		// text.
		txtPhone.setText(formattedPhone);
    	try {
			saveDataTask(); // submit data.
		} catch (ParseException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG).show();
		} 
    }
    
    /**
     * Applies the same ten-character phone rule as the terminal phone and, on success, writes the
     * owner phone back formatted; the other owner fields are not checked.
     */
    private boolean validateTerminalOwnerData() {
    	String tmpOwnerFirstName = ((EditText) findViewById(R.id.terminal_owner_firstname)).getText().toString().trim();
    	if(tmpOwnerFirstName.length() == 0) {
    		Toast.makeText(this, getString(R.string.error_first_name_terminal_owner), Toast.LENGTH_LONG).show();
    		return false;
    	}
    	String tmpOwnerLastName = ((EditText) findViewById(R.id.terminal_owner_lastname)).getText().toString().trim();
    	if(tmpOwnerLastName.length() == 0) {
    		Toast.makeText(this, getString(R.string.error_last_name_terminal_owner), Toast.LENGTH_LONG).show();
    		return false;
    	}    	
    	EditText txtOwnerPhone = (EditText) findViewById(R.id.terminal_owner_phone);
    	String tempOwnerPhone = txtOwnerPhone.getText().toString().trim();
    	if(tempOwnerPhone.length() == 0) {
    		Toast.makeText(this, getString(R.string.error_phone_terminal_owner), Toast.LENGTH_LONG).show();
    		return false;
    	}
    	String digitsOnly = Pattern.compile("\\W+").matcher(tempOwnerPhone).replaceAll("");
    	if(digitsOnly.length() != 10) {
    		Toast.makeText(this, getString(R.string.gi_error_phone_2), Toast.LENGTH_LONG).show();
    		return false;
    	}
    	String formattedPhone = String.format("(%s) %s-%s", 
    			digitsOnly.substring(0, 3), digitsOnly.substring(3, 6), digitsOnly.substring(6, 10));
    	txtOwnerPhone.setText(formattedPhone);
    	return true;
    }
    
    private void CancelClicked() {
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
    /**
     * Takes the locator's current coordinates, asks Geocoder for one address, and copies its
     * lines, city, state and postal code into the form. No fix, no result, or any exception shows
     * the same "not available" toast.
     */
    private void findCurrentLocation() {

    	try {
			
	        TMSLocator.Coordinates currentLoc = locator.getCurrentLocation();
	        if(currentLoc == null) {
	        	Toast.makeText(this, "Address Not Available. Try again later.", Toast.LENGTH_SHORT).show();
	        	return;
	        }
	        
		    double latitude = currentLoc.getLatitude();
		    double longitude = currentLoc.getLongitude();
			
			Geocoder geoCoder = new Geocoder( this );
			List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
			if(addresses.size() > 0) {
				Address address = addresses.get(0);
			    int maxLines = address.getMaxAddressLineIndex();
			    String line1 = "";
			    String line2 = "";
			    
			    /*
			     * first line goes to line 1, later lines to line 2, but for the last two
			     * (the city and the country, filled in below); the first line is always taken.
			     */
			    for(int i = 0; i < Math.max(maxLines-1, 1); i++) {
			    	if(i == 0) {
			    		line1 = address.getAddressLine(i);
			    	} else {
			    		line2 = address.getAddressLine(i);
			    	}
			    }
			    
			    String city = address.getLocality();
			    // The state falls back to the country name when no admin area is given. The
			    // spinner is matched on display text, ignoring case and surrounding spaces, and is
			    // left unchanged when nothing matches.
			    String state = address.getAdminArea() != null ? address.getAdminArea() : address.getCountryName();
			    String zip = address.getPostalCode() != null ? address.getPostalCode() : "";
			    
				((EditText) findViewById(R.id.address_line_1)).setText(line1);
				((EditText) findViewById(R.id.address_line_2)).setText(line2);
				((EditText) findViewById(R.id.city)).setText(city);
				
				Spinner locSpin = (Spinner) findViewById(R.id.state);
				ArrayAdapter<TMSSpinnerData> adapter = (ArrayAdapter<TMSSpinnerData>) locSpin.getAdapter();
				for(int i = 0; i < adapter.getCount(); i++) {
					if(adapter.getItem(i).text.trim().toLowerCase().equals(state.trim().toLowerCase())) {
						locSpin.setSelection(i);
						break;
					}
				}
				
				((EditText) findViewById(R.id.zipcode)).setText(zip);
				// A zip of "" replaces any zip typed earlier when the address has no postal code.
				Toast.makeText(this, "Address updated. Review it before saving.", Toast.LENGTH_LONG).show();
				
			} else {
	        	Toast.makeText(this, "Address Not Available. Try again later.", Toast.LENGTH_SHORT).show();
			}
			
    	} catch (IOException e) {
        	Toast.makeText(this, "Address Not Available. Try again later.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
    	} catch (Exception e) {
        	Toast.makeText(this, "Address Not Available. Try again later.", Toast.LENGTH_SHORT).show();
        	e.printStackTrace();
    	}

    }
    
    /**
     * Enables buttons 1 to numCass and points each at its denomination dialog; a count of 0 or
     * less does nothing, and a count above 8 stops at the first index that has no button.
     */
    private void assignOnClickToCassettes(int numCass) {
    	for(int i = 1; i <= numCass; i++) {
    		int viewId;
    		int clickId;
    		switch(i) {
    			case 1:
    				viewId = R.id.cassette1;
    				clickId = CASSETTE_DENOMINATION_1;
    				break;
    			case 2:
    				viewId = R.id.cassette2;
    				clickId = CASSETTE_DENOMINATION_2;
    				break;
    			case 3:
    				viewId = R.id.cassette3;
    				clickId = CASSETTE_DENOMINATION_3;
    				break;
    			case 4:
    				viewId = R.id.cassette4;
    				clickId = CASSETTE_DENOMINATION_4;
    				break;
    			case 5:
    				viewId = R.id.cassette5;
    				clickId = CASSETTE_DENOMINATION_5;
    				break;
    			case 6:
    				viewId = R.id.cassette6;
    				clickId = CASSETTE_DENOMINATION_6;
    				break;
    			case 7:
    				viewId = R.id.cassette7;
    				clickId = CASSETTE_DENOMINATION_7;
    				break;
    			case 8:
    				viewId = R.id.cassette8;
    				clickId = CASSETTE_DENOMINATION_8;
    				break;
    			default:
    				viewId = -1;
    				clickId = -1;
    		}

    		if(viewId == -1 || clickId == -1) {
    			return;
    		}

    		final int cassetteDialog = clickId;
   			Button cassette = (Button) findViewById(viewId);
   			cassette.setEnabled(true);
   			cassette.setHint(R.string.cassette_amount);
   			cassette.setOnClickListener(
   				new View.OnClickListener() {
					public void onClick(View v) {
						showDialog(cassetteDialog);
					}
   		    	}
   			);

    	}
    }
    
    /**
     * Disables and clears one button by index; unlike the range form it does not set the disabled
     * hint, and indices outside 1 to 8 are ignored.
     */
    private void DisableCassette(int clickId) {

		int viewId;
			switch(clickId) {
    			case 1:
    				viewId = R.id.cassette1;
    				break;
    			case 2:
    				viewId = R.id.cassette2;
    				break;
    			case 3:
    				viewId = R.id.cassette3;
    				break;
    			case 4:
    				viewId = R.id.cassette4;
    				break;
    			case 5:
    				viewId = R.id.cassette5;
    				break;
    			case 6:
    				viewId = R.id.cassette6;
    				break;
    			case 7:
    				viewId = R.id.cassette7;
    				break;
    			case 8:
    				viewId = R.id.cassette8;
    				break;
        		default:
        			return;
			}

			Button cassette = (Button) findViewById(viewId);
			cassette.setEnabled(false);
			cassette.setText("");
    }
    
    /**
     * The range is inclusive but returns at once when start is greater than or equal to end, so a
     * single cassette needs the one-argument form. Each button is disabled, cleared and given the
     * disabled hint; indices outside 1 to 8 are skipped.
     */
    private void DisableCassette(int start, int end) {
    	if(start == end || start > end) {
    		return;
    	}
    	for(int i = start; i <= end; i++) {
    		int viewId;
    		switch(i) {
    			case 1:
    				viewId = R.id.cassette1;
    				break;
    			case 2:
    				viewId = R.id.cassette2;
    				break;
    			case 3:
    				viewId = R.id.cassette3;
    				break;
    			case 4:
    				viewId = R.id.cassette4;
    				break;
    			case 5:
    				viewId = R.id.cassette5;
    				break;
    			case 6:
    				viewId = R.id.cassette6;
    				break;
    			case 7:
    				viewId = R.id.cassette7;
    				break;
    			case 8:
    				viewId = R.id.cassette8;
    				break;
    			default:
    				continue;
    		}
			Button cassette = (Button) findViewById(viewId);
			cassette.setEnabled(false);
			cassette.setText("");
			cassette.setHint(R.string.cassette_disabled);
		}
    }
    
    /**
     * Enables the button if needed and restores the amount hint. A non-empty value replaces the
     * label; otherwise an existing label is kept and an empty one becomes "$20.00". The click
     * listener for the matching dialog is attached again on each call.
     */
    private void EnableCassette(int clickId, String value) {
		int viewId;
		int dialogId;
		switch(clickId) {
			case 1:
				viewId = R.id.cassette1;
				dialogId = CASSETTE_DENOMINATION_1;
				break;
			case 2:
				viewId = R.id.cassette2;
				dialogId = CASSETTE_DENOMINATION_2;
				break;
			case 3:
				viewId = R.id.cassette3;
				dialogId = CASSETTE_DENOMINATION_3;
				break;
			case 4:
				viewId = R.id.cassette4;
				dialogId = CASSETTE_DENOMINATION_4;
				break;
			case 5:
				viewId = R.id.cassette5;
				dialogId = CASSETTE_DENOMINATION_5;
				break;
			case 6:
				viewId = R.id.cassette6;
				dialogId = CASSETTE_DENOMINATION_6;
				break;
			case 7:
				viewId = R.id.cassette7;
				dialogId = CASSETTE_DENOMINATION_7;
				break;
			case 8:
				viewId = R.id.cassette8;
				dialogId = CASSETTE_DENOMINATION_8;
				break;
    		default:
    			return;
		}

		Button cassette = (Button) findViewById(viewId);
		if(cassette.isEnabled() == false) {
			cassette.setEnabled(true);
			cassette.setHint(R.string.cassette_amount);
		}
		if(!TextUtils.isEmpty(value)) {
			cassette.setText(value);
		}else if(TextUtils.isEmpty((String) cassette.getText())) {
			cassette.setText("$20.00");
		}
		final int cassetteDialog = dialogId;
		cassette.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(cassetteDialog);
				}
		});
    }
    
    /**
     * Inclusive range that is empty when start is greater than or equal to end; each index is
     * enabled with a null value, so current labels are kept.
     */
    private void EnableCassette(int start, int end) {
    	if(start == end || start > end) {
    		return;
    	}
    	for(int i = start; i <= end; i++) {
    		switch(i) {
    			case 1:
    				EnableCassette(CASSETTE_DENOMINATION_1, null);
    				break;
    			case 2:
    				EnableCassette(CASSETTE_DENOMINATION_2, null);
    				break;
    			case 3:
    				EnableCassette(CASSETTE_DENOMINATION_3, null);
    				break;
    			case 4:
    				EnableCassette(CASSETTE_DENOMINATION_4, null);
    				break;
    			case 5:
    				EnableCassette(CASSETTE_DENOMINATION_5, null);
    				break;
    			case 6:
    				EnableCassette(CASSETTE_DENOMINATION_6, null);
    				break;
    			case 7:
    				EnableCassette(CASSETTE_DENOMINATION_7, null);
    				break;
    			case 8:
    				EnableCassette(CASSETTE_DENOMINATION_8, null);
    				break;
    			default:
    				break;
    		}
    	}
    }
    
    /**
     * Returns the highest index from 8 down to 2 whose trimmed CassCont value is not "0", or 1
     * when all of them are "0". For example, CassCont1 to 4 non-zero and 5 to 8 "0" give 4;
     * indices below the highest non-zero one are not checked.
     */
    private int determineNumberOfCassettes(final DataRow terminalDetail) {
    	int numCass = 1;
		if(terminalDetail.getValue("CassCont8").trim().equals("0") == false) {
			numCass = 8;
		} else if(terminalDetail.getValue("CassCont7").trim().equals("0") == false) {
			numCass = 7;
		} else if(terminalDetail.getValue("CassCont6").trim().equals("0") == false) {
			numCass = 6;
		} else if(terminalDetail.getValue("CassCont5").trim().equals("0") == false) {
			numCass = 5;
		} else if(terminalDetail.getValue("CassCont4").trim().equals("0") == false) {
			numCass = 4;
		} else if(terminalDetail.getValue("CassCont3").trim().equals("0") == false) {
			numCass = 3;
		} else if(terminalDetail.getValue("CassCont2").trim().equals("0") == false) {
			numCass = 2;
		}
		return numCass;
    }
    
    /**
     * One class serves both the fetch and the saves, told apart by method name: the fetch shows
     * dialog 1000 and any other method shows 1004, and each is removed on completion or
     * cancellation.
     */
    private class TerminalTask extends AsyncDataSetRequest {

        public TerminalTask(String methodName) {
            super(TerminalGeneralInfo.this, methodName);
        }
        
        @Override
		protected void onPreExecute() {
        	// 1000 = progress dialog, 1004 = sending dialog
        	if(getMethodName().equals("GetTerminalGeneralInfoDetails")) {
        		showDialog(1000);
        	} else {
        		showDialog(1004);
        	}
        }
        
        @Override
        protected void onCancelled() {
        	if(getMethodName().equals("GetTerminalGeneralInfoDetails")) {
				removeDialog(1000);
			} else {
				removeDialog(1004);
			}
        	super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(DataSet data) {
    		
        	if(getMethodName().equals("GetTerminalGeneralInfoDetails")) {
        		removeDialog(1000);
        	} else {
        		removeDialog(1004);
        	}
        	
    		// A null fetch result shows a toast and either closes a new-terminal screen or reopens
    		// search. Otherwise the layout is inflated here, before loadTerminalData looks up its
    		// views, and the store takes the data.
    		if(getMethodName().equals("GetTerminalGeneralInfoDetails")) {
    		
            	/*
            	 * handle on post execute.
            	 */
    			if(data == null) {
    				Toast.makeText(TerminalGeneralInfo.this, "No data retrieved from server. Try again.", Toast.LENGTH_LONG).show();
            
            		if(terminalStore.newTerminal) {
            			finish();
            		} else {
            			onSearchRequested();
            		}
            		return;
    			}

	            setContentView(R.layout.terminal_edit_general_info);
	            terminalStore.terminal = data;
	            loadTerminalData();
    		} else {
    			
    			if(data == null) {
    				Toast.makeText(TerminalGeneralInfo.this, getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG).show();
    				return;
    			}
    			
            	// Save replies are read from row 0 of the first table, where isSuccess "true"
            	// means the save worked. For an insert, the errorMsg column carries the new
            	// terminal ID, which addNewContact uses; an update returns RESULT_OK with the ID
            	// and closes. On failure, errorMsg is shown as the toast text.
            	DataRow dr = data.getTable(0).getRow(0);
            	if(Boolean.parseBoolean(dr.get("isSuccess"))) {
            		if(terminalStore.newTerminal) {
            			terminalStore.newTerminalID = dr.get("errorMsg").trim();
            			addNewContact(terminalStore.newTerminalID);
            		} else {
                		Intent result = new Intent(Intent.ACTION_VIEW);
    	    			result.putExtra("TerminalId", terminalStore.terminalID);
                		Toast.makeText(TerminalGeneralInfo.this, getString(R.string.gi_data_saved), Toast.LENGTH_LONG).show();
                		setResult(RESULT_OK, result);
                		finish();
                	
            		}
            	} else {
                	String exceptionMessage = dr.get("errorMsg");
                	Toast.makeText(TerminalGeneralInfo.this, exceptionMessage, Toast.LENGTH_LONG).show();
            	}
    		}
        }
    };
    
    /**
     * Second step of adding a terminal; the terminal insert has already succeeded when this runs,
     * so a failure here only reports that the data was not saved.
     */
    private class InsertContactTask extends AsyncDataSetRequest {
    	public InsertContactTask(String method) {
    		super(TerminalGeneralInfo.this, method);
    	}
    	
        @Override
		protected void onPreExecute() {
			showDialog(1004);
        }
        
        @Override
        protected void onCancelled() {
			removeDialog(1004);
        	super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(DataSet data) {
    		
			removeDialog(1004);
			
			if(data == null) {
				Toast.makeText(TerminalGeneralInfo.this, getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG).show();
				return;
			}
			
			DataRow dr = data.getTable(0).getRow(0);
        	// On success, a confirmation dialog appears; dismissing it opens the overview for the
        	// new ID with FLAG_ACTIVITY_CLEAR_TOP and closes this screen.
        	if(Boolean.parseBoolean(dr.get("isSuccess"))) {
        		Request.confirmation(TerminalGeneralInfo.this, "Add Terminal Successful", "Terminal ID " + terminalStore.newTerminalID 
        			+ " was created.", new DialogInterface.OnClickListener() {
	   	     		public void onClick(DialogInterface dialog, int which) {
	   	     			Intent intent = new Intent(Intent.ACTION_VIEW);
	   	     			intent.setClass(TerminalGeneralInfo.this, TerminalOverview.class);
	   	     			intent.putExtra("TerminalId", terminalStore.newTerminalID);
	   	     			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	     			startActivity(intent);
	   	     			finish();
	   	     		}
	   	     	});
        	} else {
        		Toast.makeText(TerminalGeneralInfo.this, getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG).show();
        	}
		}    	
    }

    /**
     * Builds an owner contact of type 1 from the owner fields, which are sent untrimmed, and takes
     * the partner from global rather than from the partner spinner. A blank or unreadable state is
     * sent as "", and contactTypeName is set but not put in params.
     */
    private void addNewContact(final String terminalID) {
    	TMSContactData contactData = new TMSContactData();
    	contactData.firstName = ((EditText) findViewById(R.id.terminal_owner_firstname)).getText().toString();
		contactData.lastName = ((EditText) findViewById(R.id.terminal_owner_lastname)).getText().toString();
		contactData.contactTypeID = 1;
		contactData.contactTypeName = "Owner";
		contactData.emailAddress = ((EditText) findViewById(R.id.terminal_owner_email)).getText().toString();
		contactData.addressLine1 = ((EditText) findViewById(R.id.terminal_owner_address_line_1)).getText().toString();
		contactData.addressLine2 = ((EditText) findViewById(R.id.terminal_owner_address_line_2)).getText().toString();
		contactData.city = ((EditText) findViewById(R.id.terminal_owner_city)).getText().toString();
		
		try {
			Spinner statesSpin = (Spinner) findViewById(R.id.terminal_owner_state);
			if(statesSpin.getSelectedItem() != null) {
				contactData.stateCode = ((TMSSpinnerData)statesSpin.getSelectedItem()).id;
			} else {
				contactData.stateCode = "";
			}
		} catch (Exception e) {
			contactData.stateCode = "";
		}
		
		contactData.postalCode = ((EditText) findViewById(R.id.terminal_owner_zipcode)).getText().toString();
		contactData.phone = ((EditText) findViewById(R.id.terminal_owner_phone)).getText().toString();
		contactData.partnerID = global.getPartnerID();
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("contactTypeID", contactData.contactTypeID);
		params.put("partnerID", contactData.partnerID);
		params.put("terminalID", terminalID);
		params.put("firstName", contactData.firstName);
		params.put("lastName", contactData.lastName);
		params.put("phoneNumber", contactData.phone);
		params.put("email", contactData.emailAddress);
		params.put("addressLine1", contactData.addressLine1);
		params.put("addressLine2", contactData.addressLine2);
		params.put("city", contactData.city);
		params.put("stateCode", contactData.stateCode);
		params.put("postalCode", contactData.postalCode);
		
		executeAddContactTask("InsertNewTerminalContact", params);
    }
    
    /**
     * An inner class, so it can read the activity's resources; onRetainNonConfigurationInstance
     * keeps it across configuration changes. The loaded flags record which spinners already have
     * adapters, initialized records that the field values have been written, and newTerminalID
     * holds the ID returned by an insert.
     */
    private class TerminalDataStore {
	    protected String terminalID = "";
	    protected DataSet terminal;
	    protected boolean newTerminal = false;
	    protected boolean partnersLoaded = false;
	    protected boolean locationsLoaded = false;
	    protected boolean statesLoaded = false;
	    protected boolean makeModelsLoaded = false;
	    protected boolean commTypesLoaded = false;
	    protected boolean statusesLoaded = false;
	    protected String newTerminalID = "";    

	    protected boolean initialized = false;  
	    /**
	     * Read from resources when the store is created; the same list backs all eight
	     * denomination dialogs.
	     */
	    protected final ArrayList<String> denominations = new ArrayList<String>(Arrays.asList(
				getResources().getStringArray(R.array.denominations)));
    }
}
