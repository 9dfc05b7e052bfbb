/*
 * Shows one terminal's configuration, which is fetched in the background as a DataSet for a
 * terminal id taken from the launching intent's URI or extras. A view intent goes to getTerminal,
 * which writes the id and location into a shared TerminalDataStore and starts a TerminalTask. That
 * task's onPostExecute stores the DataSet, inflates the layout and calls loadTerminalData, which
 * fills the general fields and then one platform section. A search intent, or a view intent
 * without an id, opens search instead. The store survives configuration changes, and its
 * initialized flag makes the detail fields fill once per inflated layout.
 */
package com.lanleto.tms.terminals;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Displays terminal configuration details
 */
public class TerminalConfigurationDetails extends TMSActivity {
	
	/**
	 * Current background request, replaced on each executeTask call because an AsyncTask instance
	 * can be executed only once; onPause and onResume check it to cancel and restart the download.
	 */
	private TerminalTask mTask;
	/**
	 * Search service, used here only to register the cancel listener that closes a screen with no
	 * terminal loaded.
	 */
	private SearchManager sm;
	/**
	 * Action and intent captured by handleSearchQuery at creation; onNewIntent, the refresh item
	 * and onSearchRequested read getIntent directly instead of these fields.
	 */
	private String queryAction;
	private Intent queryIntent;	
	/**
	 * Holds all per-terminal state (id, location, downloaded DataSet, initialized flag); it is
	 * handed back across configuration changes and replaced by onNewIntent for a new view intent.
	 */
	private TerminalDataStore terminalStore;
	/**
	 * Application object, cast once here; it supplies the user id sent with every request in
	 * executeTask.
	 */
	private Global global;
	
    /**
     * Registers the search-cancel handler and the favorites manager, then either reuses a retained
     * store that already holds data, rendering it at once with no new request, or creates a fresh
     * store and routes the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        global = (Global)getApplication();
        currentClass = global.setCurrentClass(TerminalConfigurationDetails.class);
        
        sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// Cancelling search while no terminal id is set leaves nothing to show, so the activity
		// closes; once an id is set, cancelling keeps the current screen. Any exception during the
		// check, such as the store not yet being assigned, also closes it.
		sm.setOnCancelListener(new SearchManager.OnCancelListener() {			
			@Override
			public void onCancel() {
				try {
					//close activity if no terminal data is loaded and no search is performed
					if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) {
						finish();						
					}
				} catch(Exception e) {
					finish();	
				}
			}
		});
        
        FavManager = new TMSFavoritesManager(this);        
        
        // Returns the object that onRetainNonConfigurationInstance handed over before a
        // configuration change, or null on a first start.
        Object retained = getLastNonConfigurationInstance();        
	    // A retained store whose DataSet is still null, for example because the request had not
	    // finished before rotation, counts as a fresh start, so the intent is parsed and the
	    // request is issued again.
	    if(retained == null || ((TerminalDataStore)retained).terminal == null) {
	    	terminalStore = new TerminalDataStore();
	    	handleSearchQuery();
	    } else {
	    	terminalStore = (TerminalDataStore)retained;	    	
	    	// The new layout has fresh, empty views, so initialized is cleared to make
	    	// loadTerminalData fill the detail fields again; setContentView must come before that
	    	// call because loadTerminalData looks every view up by id.
	    	terminalStore.initialized = false;
	    	setContentView(R.layout.terminal_configuration);
	    	loadTerminalData();
	    }
             
    }
    
    /*
     * Menu item selected. Handle add to favorites 
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {        
    	switch(menuItem.getItemId()){
    	case R.id.menu_favorite:	
    		// The label is "location - id" when a location is known, otherwise the id alone; for
    		// location "Main St" and id "ABCD1234" it reads "Main St - ABCD1234". Both values are
    		// also stored as parameters under the keys terminalid and location.
    		String favLabel = TextUtils.isEmpty(terminalStore.terminalLocation) ? terminalStore.terminalID : terminalStore.terminalLocation+" - "+terminalStore.terminalID;
    		HashMap<String, Object> favParams = new HashMap<String, Object>();
    		favParams.put("terminalid", terminalStore.terminalID);
    		favParams.put("location", terminalStore.terminalLocation);
    		FavManager.addFavorite(favLabel, TMSFavoritesManager.FAVORITE_CONFIG_INFO, favParams);
    		return true;
    	case R.id.menu_refresh:
    		// Refresh clears initialized so the reloaded data is written into the views, then
    		// re-parses the current intent, which onNewIntent keeps current through setIntent; if
    		// that intent yields no id, search opens instead of a request.
    		terminalStore.initialized = false;
    		getTerminal(getIntent());
    		return true;
    	default:
    		break;
    	}
    	    	
    	// Items other than favorite and refresh fall through to the base class.
    	return super.onMenuItemSelected(featureId, menuItem);    	
    }
    
    /*
     * determine if a search query or direct view was performed and route accordingly
     */
    private void handleSearchQuery() {
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		// Only called from onCreate for a fresh store; an action other than search or view starts
		// no request and opens no search.
		if(Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearchRequested();
		} else if(Intent.ACTION_VIEW.equals(queryAction)) {   
			getTerminal(queryIntent);
		}
    }
    
    /*
     * Handle search intents
     */
    @Override
    public boolean onSearchRequested() {    	
		// A LocationKeyword extra prefills the search box, with the text not preselected, no app
		// search data and local rather than global search. If the extra is empty, or startSearch
		// throws, the default search handling runs instead.
		Intent intent = getIntent();
		String keyword = intent.getStringExtra("LocationKeyword");
		if(!TextUtils.isEmpty(keyword)) {
			try {
				startSearch(keyword, false, null, false);
				return true;
			} catch(Exception e) {
				e.printStackTrace();				
			}
		}
    	return super.onSearchRequested();
    }
    
    /*
     * extract terminal id and other data and perform request to get terminal data
     */
    private void getTerminal(Intent intent) {   	
    	
    	// Cleared first so the URI check and the extras fallback both start from an empty id; the
    	// location is not cleared here and keeps its earlier value when the URI path sets none.
    	terminalStore.terminalID = "";
		
		//get terminal/location details, either from uri OR intent extras
		//uri
		Uri data = intent.getData();
		
		if(data != null) {
			
			// A last segment longer than 8 characters is split: the first eight characters,
			// trimmed, become the id and the text from index 11 becomes the location. For
			// "ABCD1234 - Main St" that gives id "ABCD1234" and location "Main St". A segment of 8
			// characters or fewer is taken whole as the id.
			terminalStore.terminalID = data.getLastPathSegment();				
			if(terminalStore.terminalID.length() > 8) {
				// Math.min keeps the start index in range, so a segment of 9 or 10 characters
				// yields an empty location.
				terminalStore.terminalLocation = terminalStore.terminalID.substring(Math.min(11, terminalStore.terminalID.length()), terminalStore.terminalID.length());
				terminalStore.terminalID = terminalStore.terminalID.substring(0, 8).trim();
			}
		}
		
		// Extras are consulted only when the URI gave no id, which also covers an intent with no
		// data URI at all.
		if(terminalStore.terminalID.length() == 0) {
			//extras
			try {					
				terminalStore.terminalID = intent.getStringExtra("TerminalId");
				terminalStore.terminalLocation = intent.getStringExtra("Location");
			} finally {
				// With no id in the extras either, search opens and no request is made; the return
				// inside finally ends the method before executeTask is reached.
				if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0) {
					onSearchRequested();
					return;
				}
			}
		}
		
		// The server method name is fixed; by this point terminalID holds a non-empty id.
		executeTask("GetTerminalConfigurationDetails");
    }
    
    /*
     * Executes TerminalTask 
     */
    private void executeTask(String methodname) {
		
    	// Request parameters are the parsed terminal id under terminalID and the signed-in user's
    	// id under userID.
    	HashMap<String, Object> params = new HashMap<String, Object>();		
		params.put("terminalID", terminalStore.terminalID);
		params.put("userID", global.getUserID());		
		// Each call replaces mTask; a previous task that is still running is not cancelled here.
		mTask = new TerminalTask(methodname);
		mTask.execute(params);
    }
    
    /*
     * Maintain state during orientation changes 
     */    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// The base class's value is discarded; only the store is retained, so its downloaded
    	// DataSet is reused after rotation without another request.
    	super.onRetainNonConfigurationInstance();
    	return terminalStore;
    }
    
    /*
     * Cancels running task when activity is paused
     */
    @Override
    public void onPause() {
    	super.onPause();
    	// Only a RUNNING task is cancelled; a task still PENDING is left alone. A cancelled
    	// AsyncTask gets onCancelled, which removes the progress dialog, instead of onPostExecute,
    	// so its result is never shown.
    	if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
    		//cancel if running
    		mTask.cancel(true);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// A task cancelled in onPause is replaced by a new TerminalTask for the same terminal id,
    	// so leaving the screen and coming back during a download repeats the whole request.
    	if(mTask != null && mTask.isCancelled()) {
    		executeTask("GetTerminalConfigurationDetails");
    	}
    }
    
    /*
     * Process intent when this activity is reused to handle new intents
     */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes later getIntent calls, from refresh and from onSearchRequested, see this
		// intent rather than the one that created the activity.
		setIntent(intent);
		
		String action = intent.getAction();		
		if(Intent.ACTION_SEARCH.equals(action)) {
			onSearchRequested();
		} else if(Intent.ACTION_VIEW.equals(action)) {
			// A fresh store drops the previous terminal's location, data and initialized flag
			// before the new intent is parsed; the old views stay on screen until the new result
			// arrives and setContentView runs.
			terminalStore = new TerminalDataStore();
			getTerminal(intent);
		}
	}
	
    /*
     * Get data tables and associate values with views
     */
	private void loadTerminalData() {
		    	
        //get data tables in dataset	        
        DataTable tblTermInfo = null;
        // One slot per recognised table name; each stays null when the DataSet lacks that table.
        DataTable tblTritonConfig = null;
        DataTable tblTritonIPConfig = null;
        DataTable tblTranaxConfig = null;
        DataTable tblTranaxIPConfig = null;
        DataTable tblNautilusIPConfig = null;
        DataTable tblNextranConfig = null;
        DataTable tblTidelConfig = null;
        DataTable tblNautilusStd1Config = null;
        
        // Requires terminalStore.terminal to be set. Tables are matched by exact name, names not
        // listed are ignored, and if two tables share a name the later one wins.
        for (DataTable dt : terminalStore.terminal.getTables()) {
        	String tblname = dt.getTableName();        	
    		if(tblname.equals("TerminalDetails")) {
    			tblTermInfo = dt;
    		} else if(tblname.equals("TritonConfig")) {
    			tblTritonConfig = dt;
    		} else if(tblname.equals("TranaxConfig")) {
    			tblTranaxConfig = dt;
    		} else if(tblname.equals("NextranConfig")) {
    			tblNextranConfig = dt;
    		} else if(tblname.equals("TidelConfig")) {
    			tblTidelConfig = dt;
    		} else if(tblname.equals("TranaxTCPIPConfig")) {
    			tblTranaxIPConfig = dt;
    		} else if(tblname.equals("TritonTCPIPConfig")) {
    			tblTritonIPConfig = dt;
    		} else if(tblname.equals("NautilusTCPIPConfig")) {
    			tblNautilusIPConfig = dt;
    		} else if(tblname.equals("Standard1EnhancedConfig")) {
    			tblNautilusStd1Config = dt;
    		}
        }
        
        // Without the general table nothing can be shown, so a message appears and the activity
        // closes, even when this is a refresh of a screen that had data.
        if(tblTermInfo == null) {
	        //nothing to display
			Toast.makeText(TerminalConfigurationDetails.this, "No data to display", Toast.LENGTH_LONG).show();
			finish();
			return;
        }	        
        
        //start loading data
        TextView t;
        // The id and location are written on every call, outside the initialized guard, so they
        // are current even when the detail fields are skipped.
        t = (TextView)findViewById(R.id.terminal_id);
        t.setText(terminalStore.terminalID);
        t.setOnClickListener(new View.OnClickListener() {								
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClass(TerminalConfigurationDetails.this, TerminalOverview.class);
				i.putExtra("TerminalId", terminalStore.terminalID);
				// With CLEAR_TOP, if an overview activity is already in the task stack, the
				// activities above it, this one included, are finished instead of a new copy being
				// stacked on top.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);				
			}
		});
        
        t = (TextView)findViewById(R.id.location_name);
        t.setText(terminalStore.terminalLocation);
        
        //fill the data views once for each layout set
        if(!terminalStore.initialized) {
	        // Uses the default locale's currency format; under a US locale the value 20 is shown
	        // as "$20.00".
	        final NumberFormat c = NumberFormat.getCurrencyInstance();
	        
	        //first load general info table
	        DataRow dr = tblTermInfo.getRow(0);
	        t = (TextView)findViewById(R.id.terminal_make);
	        t.setText(dr.getValue("MakeName").trim());
	        
	        t = (TextView)findViewById(R.id.terminal_model);
	        t.setText(dr.getValue("ModelName").trim());
	        
	        t = (TextView)findViewById(R.id.terminal_surcharge_fee);
	        t.setText(dr.getValue("FinalSurchargeDesc").trim());
	        
	        // This value and the eight cassette denominations must be numeric text: parseDouble
	        // throws on null or non-numeric input, and these calls sit outside any try block, so
	        // such input stops the whole fill. Under a US locale "1.5" is shown as "$1.50".
	        double markup = Double.parseDouble(dr.getValue("CreditMarkup"));
	        t = (TextView)findViewById(R.id.terminal_credit_card_surcharge_markup);
	        t.setText(c.format(markup));
	        
	        // Cassette denominations CassDenom1 to CassDenom8 each go through the same
	        // parse-and-format step into their own view.
	        double cassette1 = Double.parseDouble(dr.getValue("CassDenom1"));
	        t = (TextView)findViewById(R.id.cassette1);
	        t.setText(c.format(cassette1));
	        
	        double cassette2 = Double.parseDouble(dr.getValue("CassDenom2"));
	        t = (TextView)findViewById(R.id.cassette2);
	        t.setText(c.format(cassette2));
	        
	        double cassette3 = Double.parseDouble(dr.getValue("CassDenom3"));
	        t = (TextView)findViewById(R.id.cassette3);
	        t.setText(c.format(cassette3));
	        
	        double cassette4 = Double.parseDouble(dr.getValue("CassDenom4"));
	        t = (TextView)findViewById(R.id.cassette4);
	        t.setText(c.format(cassette4));
	        
	        double cassette5 = Double.parseDouble(dr.getValue("CassDenom5"));
	        t = (TextView)findViewById(R.id.cassette5);
	        t.setText(c.format(cassette5));
	        
	        double cassette6 = Double.parseDouble(dr.getValue("CassDenom6"));
	        t = (TextView)findViewById(R.id.cassette6);
	        t.setText(c.format(cassette6));
	        
	        double cassette7 = Double.parseDouble(dr.getValue("CassDenom7"));
	        t = (TextView)findViewById(R.id.cassette7);
	        t.setText(c.format(cassette7));
	        
	        double cassette8 = Double.parseDouble(dr.getValue("CassDenom8"));
	        t = (TextView)findViewById(R.id.cassette8);
	        t.setText(c.format(cassette8));
        
	        String serialnumber1 = dr.getValue("SerialNumber1");
	        // A missing first serial number shows a fixed placeholder; a missing second serial or
	        // check digit leaves that view as the layout defined it.
	        if(serialnumber1 != null) {
	        	t = (TextView)findViewById(R.id.key_part1);
	        	t.setText(serialnumber1.trim());
	        } else {
	        	t = (TextView)findViewById(R.id.key_part1);
	        	t.setText("NO KEYS BOUND");
	        }
	        
	        String serialnumber2 = dr.getValue("SerialNumber2");
	        if(serialnumber2 != null) {
	        	t = (TextView)findViewById(R.id.key_part2);
	        	t.setText(serialnumber2.trim());
	        }
	        
	        String checkdigit = dr.getValue("CheckDigit"); 
	        if(checkdigit != null) {
	        	t = (TextView)findViewById(R.id.check_digit);
	        	t.setText(checkdigit.trim());
	        }
        
            //bind data to views based on platform
            if(tblTritonConfig != null) {
            	try {
            		// This branch reads Phone1 and Phone2 from the general row before dr is
            		// switched to the platform row; doing the switch first would look the phone
            		// numbers up in the wrong table.
            		t = (TextView)findViewById(R.id.phone1_triton);	        
		            t.setText(dr.getValue("Phone1").trim());
		            t = (TextView)findViewById(R.id.phone2_triton);	        
		            t.setText(dr.getValue("Phone2").trim());	            
		            
		            dr = tblTritonConfig.getRow(0);
		            findViewById(R.id.triton).setVisibility(View.VISIBLE);
		            
		            t = (TextView)findViewById(R.id.comms_header_triton);	        
		            t.setText(dr.getValue("CommsHeader").trim());
		            
		            t = (TextView)findViewById(R.id.status_monitoring_triton);	        
		            t.setText(dr.getValue("StatusMonitoring").trim());
		            
		            t = (TextView)findViewById(R.id.extended_amount_triton);	        
		            t.setText(dr.getValue("ExtendedAmount").trim());
		            
		            t = (TextView)findViewById(R.id.master_keys_entry1_triton);	        
		            t.setText(dr.getValue("MasterKeyEntryLine1").trim());
		            
		            t = (TextView)findViewById(R.id.master_keys_entry2_triton);	        
		            t.setText(dr.getValue("MasterKeyEntryLine2").trim());
            	} catch(Exception ee) {
            		ee.printStackTrace();
            	}
	        } else if(tblTritonIPConfig != null) {
            	try {
		            dr = tblTritonIPConfig.getRow(0);
		            findViewById(R.id.triton_tcpip).setVisibility(View.VISIBLE);

		            t = (TextView)findViewById(R.id.status_monitoring_triton_tcpip);	        
		            t.setText(dr.getValue("StatusMonitoring").trim());		            
		            t = (TextView)findViewById(R.id.host_address_triton_tcpip);	        
		            t.setText(dr.getValue("HostAddress").trim());		            
		            t = (TextView)findViewById(R.id.host_port_triton_tcpip);	        
		            t.setText(dr.getValue("Port").trim());		            
		            t = (TextView)findViewById(R.id.permanent_tcpip_triton_tcpip);	        
		            t.setText(dr.getValue("PermTCPIPConn").trim());		            
		            t = (TextView)findViewById(R.id.comms_header_triton_tcpip);	        
		            t.setText(dr.getValue("CommsHeader").trim());		            
		            t = (TextView)findViewById(R.id.twelve_sequence_number_triton_tcpip);	        
		            t.setText(dr.getValue("Use12DigitSeqNum").trim());		            
		            t = (TextView)findViewById(R.id.enable_ssl_triton_tcpip);	        
		            t.setText(dr.getValue("EnableSSL").trim());		            
		            t = (TextView)findViewById(R.id.comm_protocol_triton_tcpip);	        
		            t.setText(dr.getValue("CommsProtocol").trim());		            
		            t = (TextView)findViewById(R.id.comm_msg_fmt_triton_tcpip);	        
		            t.setText(dr.getValue("CommsMsgFormat").trim());		            
		            t = (TextView)findViewById(R.id.host_resp_timeout_triton_tcpip);	        
		            t.setText(dr.getValue("HostResponseTimeout").trim());		            
		            t = (TextView)findViewById(R.id.persistent_reversals_triton_tcpip);	        
		            t.setText(dr.getValue("EnablePersistentReversals").trim());		            
		            t = (TextView)findViewById(R.id.reversals_protocol_errors_triton_tcpip);	        
		            t.setText(dr.getValue("EnableReversalsForProtoErrors").trim());		            
		            t = (TextView)findViewById(R.id.master_keys_entry1_triton_tcpip);	        
		            t.setText(dr.getValue("MasterKeyEntryLine1").trim());		            
		            t = (TextView)findViewById(R.id.master_keys_entry2_triton_tcpip);	        
		            t.setText(dr.getValue("MasterKeyEntryLine2").trim());
            	} catch(Exception ee) {
            		ee.printStackTrace();
            	}
	        } else if(tblTranaxConfig != null) {
            	try {
            		// As in the first branch, the phone numbers come from the general row before
            		// dr changes.
            		t = (TextView)findViewById(R.id.phone1_tranax);	        
		            t.setText(dr.getValue("Phone1").trim());
		            t = (TextView)findViewById(R.id.phone2_tranax);	        
		            t.setText(dr.getValue("Phone2").trim());	            
		            
		            dr = tblTranaxConfig.getRow(0);
		            findViewById(R.id.tranax).setVisibility(View.VISIBLE);
		            
		            t = (TextView)findViewById(R.id.comms_header_tranax);	        
		            t.setText(dr.getValue("CommsHeader").trim());
		            
		            t = (TextView)findViewById(R.id.host_routing_tranax);	        
		            t.setText(dr.getValue("HostRouteNum").trim());
		            
		            t = (TextView)findViewById(R.id.health_check_tranax);	        
		            t.setText(dr.getValue("HealthCheck").trim());
		            
		            t = (TextView)findViewById(R.id.host_processor_tranax);	        
		            t.setText(dr.getValue("HostProcessor").trim());
		            
		            t = (TextView)findViewById(R.id.master_key_index_tranax);	        
		            t.setText(dr.getValue("MasterKeyIndex").trim());
		            
		            t = (TextView)findViewById(R.id.key_mode_tranax);	        
		            t.setText(dr.getValue("KeyMode").trim());
		            
		            t = (TextView)findViewById(R.id.dual_key_tranax);	        
		            t.setText(dr.getValue("DualKey").trim());
		            
		            // Column names differ between branches, for example MasterKeyEntry here and
		            // MasterKeysEntry in the IP branches; each must match its table exactly, or
		            // getValue's result reaches trim and the catch ends the section.
		            t = (TextView)findViewById(R.id.master_keys_entry_tranax);	        
		            t.setText(dr.getValue("MasterKeyEntry").trim());
            	} catch(Exception ee) {
            		ee.printStackTrace();
            	}
	        } else if(tblTranaxIPConfig != null) {
	        	try {
		            dr = tblTranaxIPConfig.getRow(0);
		            findViewById(R.id.tranax_tcpip).setVisibility(View.VISIBLE);
		            		            
		            t = (TextView)findViewById(R.id.routing_id_tranax_tcpip);
		            t.setText(dr.getValue("RoutingID").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_url_tranax_tcpip);
		            t.setText(dr.getValue("HostURL").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_address_line1_tranax_tcpip);
		            t.setText(dr.getValue("HostAddressLine1").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_address_line2_tranax_tcpip);
		            t.setText(dr.getValue("HostAddressLine2").trim());		            
		            
		            t = (TextView)findViewById(R.id.configuration_tranax_tcpip);
		            t.setText(dr.getValue("Configuration").trim());		            
		            
		            t = (TextView)findViewById(R.id.communication_tranax_tcpip);
		            t.setText(dr.getValue("Communication").trim());		            
		            
		            t = (TextView)findViewById(R.id.message_format_tranax_tcpip);
		            t.setText(dr.getValue("MessageFormat").trim());		            
		            
		            t = (TextView)findViewById(R.id.ssl_data_format_tranax_tcpip);
		            t.setText(dr.getValue("SSLDataFormat").trim());		            
		            
		            t = (TextView)findViewById(R.id.comms_header_tranax_tcpip);
		            t.setText(dr.getValue("CommsHeader").trim());		            
		            
		            t = (TextView)findViewById(R.id.twelve_sequence_number_tranax_tcpip);
		            t.setText(dr.getValue("TwelveSeqNum").trim());		            
		            
		            t = (TextView)findViewById(R.id.crc_tranax_tcpip);
		            t.setText(dr.getValue("CRC").trim());		            
		            
		            t = (TextView)findViewById(R.id.tcpip_mode_tranax_tcpip);
		            t.setText(dr.getValue("TCPIPMode").trim());		            
		            
		            t = (TextView)findViewById(R.id.master_key_index_tranax_tcpip);
		            t.setText(dr.getValue("MasterKeyIndex").trim());		            
		            
		            t = (TextView)findViewById(R.id.key_mode_tranax_tcpip);
		            t.setText(dr.getValue("KeyMode").trim());		            
		            
		            t = (TextView)findViewById(R.id.master_keys_entry_tranax_tcpip);
		            t.setText(dr.getValue("MasterKeysEntry").trim());
	        	} catch(Exception ee) {
	        		ee.printStackTrace();
	        	}
	        } else if(tblNautilusIPConfig != null) {
	        	// Reads the host URL and address lines, TCP/IP type, ENQ option and key fields
	        	// into the views with the nh_tcpip suffix; the branch further down reads the same
	        	// columns plus more.
	        	try {
		            dr = tblNautilusIPConfig.getRow(0);
		            findViewById(R.id.nh_tcpip).setVisibility(View.VISIBLE);
		            		            
		            t = (TextView)findViewById(R.id.host_url_nh_tcpip);
		            t.setText(dr.getValue("HostURL").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_address_line1_nh_tcpip);
		            t.setText(dr.getValue("HostAddressLine1").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_address_line2_nh_tcpip);
		            t.setText(dr.getValue("HostAddressLine2").trim());
		            
		            t = (TextView)findViewById(R.id.host_address_line3_nh_tcpip);
		            t.setText(dr.getValue("HostAddressLine3").trim());
		            
		            t = (TextView)findViewById(R.id.host_address_line4_nh_tcpip);
		            t.setText(dr.getValue("HostAddressLine4").trim());
		            		            
		            t = (TextView)findViewById(R.id.communication_nh_tcpip);
		            t.setText(dr.getValue("Communication").trim());		            
		            
		            t = (TextView)findViewById(R.id.message_format_nh_tcpip);
		            t.setText(dr.getValue("MsgFormat").trim());		            
		            
		            t = (TextView)findViewById(R.id.tcpip_type_line1_nh_tcpip);
		            t.setText(dr.getValue("TCPIPTypeLine1").trim());		            
		            
		            t = (TextView)findViewById(R.id.tcpip_type_line2_nh_tcpip);
		            t.setText(dr.getValue("TCPIPTypeLine2").trim());		            
		            
		            t = (TextView)findViewById(R.id.comms_header_nh_tcpip);
		            t.setText(dr.getValue("CommsHeader").trim());		            
		            
		            t = (TextView)findViewById(R.id.comm_id_nh_tcpip);
		            t.setText(dr.getValue("CommsID").trim());		            
		            
		            t = (TextView)findViewById(R.id.crc_nh_tcpip);
		            t.setText(dr.getValue("CRC").trim());		            
		            
		            t = (TextView)findViewById(R.id.enq_option1_nh_tcpip);
		            t.setText(dr.getValue("ENQOptionLine1").trim());
		            
		            t = (TextView)findViewById(R.id.enq_option2_nh_tcpip);
		            t.setText(dr.getValue("ENQOptionLine2").trim());
		            
		            t = (TextView)findViewById(R.id.enq_option3_nh_tcpip);
		            t.setText(dr.getValue("ENQOptionLine3").trim());
		            
		            t = (TextView)findViewById(R.id.atm_dhcp_nh_tcpip);
		            t.setText(dr.getValue("ATMDHCP").trim());		            
		            
		            t = (TextView)findViewById(R.id.routing_id_nh_tcpip);
		            t.setText(dr.getValue("RoutingID").trim());		            
		            
		            t = (TextView)findViewById(R.id.health_check_nh_tcpip);
		            t.setText(dr.getValue("HealthCheck").trim());		            
		            
		            t = (TextView)findViewById(R.id.master_key_index_nh_tcpip);
		            t.setText(dr.getValue("MasterKeyIndex").trim());		            
		            
		            t = (TextView)findViewById(R.id.key_mode_nh_tcpip);
		            t.setText(dr.getValue("KeyMode").trim());		            
		            
		            t = (TextView)findViewById(R.id.master_keys_entry_nh_tcpip);
		            t.setText(dr.getValue("MasterKeysEntry").trim());
		            
	        	} catch(Exception ee) {
	        		ee.printStackTrace();
	        	}
	        } else if(tblNextranConfig != null) {
            	try {
            		// Phone numbers again come from the general row before dr is replaced by this
            		// table's first row.
            		t = (TextView)findViewById(R.id.phone1_nextran);	        
		            t.setText(dr.getValue("Phone1").trim());
		            t = (TextView)findViewById(R.id.phone2_nextran);	        
		            t.setText(dr.getValue("Phone2").trim());	            
		            
		            dr = tblNextranConfig.getRow(0);
		            findViewById(R.id.nextran).setVisibility(View.VISIBLE);	            
                    
                    t = (TextView)findViewById(R.id.routing_id_nextran);	        
		            t.setText(dr.getValue("RoutingID").trim());
		            
                    t = (TextView)findViewById(R.id.health_check_nextran);	        
		            t.setText(dr.getValue("HealthCheck").trim());
		            
                    t = (TextView)findViewById(R.id.processing_company_nextran);	        
		            t.setText(dr.getValue("ProcessingCompany").trim());
		            
                    t = (TextView)findViewById(R.id.key_mode_nextran);	        
		            t.setText(dr.getValue("KeyMode").trim());
		            
                    t = (TextView)findViewById(R.id.master_keys_entry_nextran);	        
		            t.setText(dr.getValue("MasterKeyEntry").trim());
            	} catch(Exception ee) {
            		ee.printStackTrace();
            	}
	        } else if(tblTidelConfig != null) {
            	try {
            		// Same order as the other dial branches: phones first from the general row,
            		// then the switch to this table's row.
            		t = (TextView)findViewById(R.id.phone1_tidel);	        
		            t.setText(dr.getValue("Phone1").trim());
		            t = (TextView)findViewById(R.id.phone2_tidel);	        
		            t.setText(dr.getValue("Phone2").trim());	            
		            
		            dr = tblTidelConfig.getRow(0);
		            findViewById(R.id.tidel).setVisibility(View.VISIBLE);
		            
		            t = (TextView)findViewById(R.id.routing_id_tidel);	        
		            t.setText(dr.getValue("RoutingID").trim());
		            
                    t = (TextView)findViewById(R.id.host_type_tidel);	        
		            t.setText(dr.getValue("HostType").trim());
		            
                    t = (TextView)findViewById(R.id.master_key_index_tidel);	        
		            t.setText(dr.getValue("MasterKeyIndex").trim());
		            
                    t = (TextView)findViewById(R.id.triple_des_type_tidel);	        
		            t.setText(dr.getValue("TripleDESType").trim());
		            
                    t = (TextView)findViewById(R.id.status_change_comm_tidel);	        
		            t.setText(dr.getValue("ATMStatusChangeComm").trim());
		            
                    t = (TextView)findViewById(R.id.include_status_tidel);	        
		            t.setText(dr.getValue("IncludeStatusMsg").trim());
		            
                    t = (TextView)findViewById(R.id.on_offline_tidel);	        
		            t.setText(dr.getValue("OnOffline").trim());
		            
                    t = (TextView)findViewById(R.id.items_loaded_tidel);	        
		            t.setText(dr.getValue("ItemsLoaded").trim());
		            
                    t = (TextView)findViewById(R.id.status_monitoring_field_tidel);	        
		            t.setText(dr.getValue("StatusMonitoringField").trim());
		            
                    t = (TextView)findViewById(R.id.triple_des_tidel);	        
		            t.setText(dr.getValue("TripleDES").trim());
		            
                    t = (TextView)findViewById(R.id.model_3600_tidel);	        
		            t.setText(dr.getValue("Model3600").trim());
		            
                    t = (TextView)findViewById(R.id.software_0370_tidel);	        
		            t.setText(dr.getValue("Software0370").trim());
		            
                    t = (TextView)findViewById(R.id.three_key1_tidel);	        
		            t.setText(dr.getValue("ThreeKey1").trim());
		            
                    t = (TextView)findViewById(R.id.three_key2_tidel);	        
		            t.setText(dr.getValue("ThreeKey2").trim());
		            
                    t = (TextView)findViewById(R.id.three_key3_tidel);	        
		            t.setText(dr.getValue("ThreeKey3").trim());
            	} catch(Exception ee) {
            		ee.printStackTrace();
            	}
	        } else if(tblNautilusStd1Config != null) {
            	// Reads every column of the IP branch above into views with the nh_std1enhanced
            	// suffix, then adds three Standard1 option lines and five extended-function lines.
            	try {
		            dr = tblNautilusStd1Config.getRow(0);
		            findViewById(R.id.nh_std1enhanced).setVisibility(View.VISIBLE);
		            		            
		            t = (TextView)findViewById(R.id.host_url_nh_std1enhanced);
		            t.setText(dr.getValue("HostURL").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_address_line1_nh_std1enhanced);
		            t.setText(dr.getValue("HostAddressLine1").trim());		            
		            
		            t = (TextView)findViewById(R.id.host_address_line2_nh_std1enhanced);
		            t.setText(dr.getValue("HostAddressLine2").trim());
		            
		            t = (TextView)findViewById(R.id.host_address_line3_nh_std1enhanced);
		            t.setText(dr.getValue("HostAddressLine3").trim());
		            
		            t = (TextView)findViewById(R.id.host_address_line4_nh_std1enhanced);
		            t.setText(dr.getValue("HostAddressLine4").trim());
		            		            
		            t = (TextView)findViewById(R.id.communication_nh_std1enhanced);
		            t.setText(dr.getValue("Communication").trim());		            
		            
		            t = (TextView)findViewById(R.id.message_format_nh_std1enhanced);
		            t.setText(dr.getValue("MsgFormat").trim());		            
		            
		            t = (TextView)findViewById(R.id.tcpip_type_line1_nh_std1enhanced);
		            t.setText(dr.getValue("TCPIPTypeLine1").trim());		            
		            
		            t = (TextView)findViewById(R.id.tcpip_type_line2_nh_std1enhanced);
		            t.setText(dr.getValue("TCPIPTypeLine2").trim());		            
		            
		            t = (TextView)findViewById(R.id.comms_header_nh_std1enhanced);
		            t.setText(dr.getValue("CommsHeader").trim());		            
		            
		            t = (TextView)findViewById(R.id.comm_id_nh_std1enhanced);
		            t.setText(dr.getValue("CommsID").trim());		            
		            
		            t = (TextView)findViewById(R.id.crc_nh_std1enhanced);
		            t.setText(dr.getValue("CRC").trim());		            
		            
		            t = (TextView)findViewById(R.id.enq_option1_nh_std1enhanced);
		            t.setText(dr.getValue("ENQOptionLine1").trim());
		            
		            t = (TextView)findViewById(R.id.enq_option2_nh_std1enhanced);
		            t.setText(dr.getValue("ENQOptionLine2").trim());
		            
		            t = (TextView)findViewById(R.id.enq_option3_nh_std1enhanced);
		            t.setText(dr.getValue("ENQOptionLine3").trim());
		            
		            t = (TextView)findViewById(R.id.atm_dhcp_nh_std1enhanced);
		            t.setText(dr.getValue("ATMDHCP").trim());		            
		            
		            t = (TextView)findViewById(R.id.routing_id_nh_std1enhanced);
		            t.setText(dr.getValue("RoutingID").trim());		            
		            
		            t = (TextView)findViewById(R.id.health_check_nh_std1enhanced);
		            t.setText(dr.getValue("HealthCheck").trim());		            
		            
		            t = (TextView)findViewById(R.id.master_key_index_nh_std1enhanced);
		            t.setText(dr.getValue("MasterKeyIndex").trim());		            
		            
		            t = (TextView)findViewById(R.id.key_mode_nh_std1enhanced);
		            t.setText(dr.getValue("KeyMode").trim());		            
		            
		            t = (TextView)findViewById(R.id.master_keys_entry_nh_std1enhanced);
		            t.setText(dr.getValue("MasterKeysEntry").trim());
		            
		            t = (TextView)findViewById(R.id.std1options1_nh_std1enhanced);
		            t.setText(dr.getValue("Standard1Line1").trim());		            
		            
		            t = (TextView)findViewById(R.id.std1options2_nh_std1enhanced);
		            t.setText(dr.getValue("Standard1Line2").trim());		            
		            
		            t = (TextView)findViewById(R.id.std1options3_nh_std1enhanced);
		            t.setText(dr.getValue("Standard1Line3").trim());		            
		            
		            t = (TextView)findViewById(R.id.extended_functions1_nh_std1enhanced);
		            t.setText(dr.getValue("ExtendedFunctionsLine1").trim());		            
		            
		            t = (TextView)findViewById(R.id.extended_functions2_nh_std1enhanced);
		            t.setText(dr.getValue("ExtendedFunctionsLine2").trim());		            
		            
		            t = (TextView)findViewById(R.id.extended_functions3_nh_std1enhanced);
		            t.setText(dr.getValue("ExtendedFunctionsLine3").trim());		            
		            
		            t = (TextView)findViewById(R.id.extended_functions4_nh_std1enhanced);
		            t.setText(dr.getValue("ExtendedFunctionsLine4").trim());		            
		            
		            t = (TextView)findViewById(R.id.extended_functions5_nh_std1enhanced);
		            t.setText(dr.getValue("ExtendedFunctionsLine5").trim());
		            
            	} catch(Exception ee) {
            		ee.printStackTrace();
            	}
	        }	  	        
	        
	        // Marks the details as filled for the current views, so a later call on the same
	        // layout updates only id and location; it is set even when a platform branch failed
	        // part-way or no platform table was found.
	        terminalStore.initialized = true;
        }
        
	}
    
    /**
     * Terminal data store and dataset container
     */
    private class TerminalDataStore {
    	
    	/**
    	 * DataSet from the last successful request; null until then, which onCreate uses to decide
    	 * whether a retained store can be shown without a new request.
    	 */
    	protected DataSet terminal;
    	/**
    	 * Starts empty; getTerminal can leave it null when the TerminalId extra is missing, before
    	 * it falls back to search, a case the cancel listener also checks for.
    	 */
    	protected String terminalID = "";
    	/**
    	 * Shown under the id and used to build the favorite label; it can come from the URI path
    	 * or the Location extra.
    	 */
    	protected String terminalLocation = "";
    	/**
    	 * False whenever the current views have not yet received the detail fields; it must be
    	 * cleared before loadTerminalData runs against a newly inflated layout.
    	 */
    	protected boolean initialized = false;
    	
    }
    
    /**
     * Requests terminal configuration data in a background thread
     */
    private class TerminalTask extends AsyncDataSetRequest {
    	
    	/**
    	 * Passes this activity and the server method name to AsyncDataSetRequest; the background
    	 * work itself is not overridden here.
    	 */
    	public TerminalTask(String methodName) {
    		super(TerminalConfigurationDetails.this, methodName );
    	}
    	
    	/**
    	 * Dialog id 1000 is shown here and must be the same id removed in onCancelled and
    	 * onPostExecute, or the progress dialog would stay open.
    	 */
    	@Override
    	protected void onPreExecute() {
    		//show progress dialog
    		showDialog(1000);
    	}
    	
    	@Override
    	protected void onCancelled() {
    		removeDialog(1000);
    		super.onCancelled();
    	}
    	
    	@Override
    	protected void onPostExecute(DataSet result) {    		
    		// Runs on the UI thread after the request. A null result only shows a message and
    		// leaves the screen as it was; otherwise the DataSet is stored before the layout is
    		// filled, because loadTerminalData reads it from the store.
    		removeDialog(1000);
    		if(result == null) {
				//nothing to display
				Toast.makeText(TerminalConfigurationDetails.this, "No data available", Toast.LENGTH_LONG).show();
    		} else {
    			// Inflating the layout replaces any earlier views, which is why refresh and a new
    			// view intent clear initialized before this point.
    			setContentView(R.layout.terminal_configuration);
    			terminalStore.terminal = result;
    			loadTerminalData();
    		}
    	}
    	
    }
    
}
