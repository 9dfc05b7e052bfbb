/*
 * Shows a terminal's settlement accounts, a vault-cash account and any number of surcharge splits,
 * fetched with the "GetSettlementDetails" request. A VIEW intent supplies the terminal through a
 * data URI or through TerminalId and Location extras. getTerminal fills the shared
 * TerminalDataStore, executeTask starts TerminalTask, and its onPostExecute stores the DataSet and
 * calls loadTerminalData to build a MergeAdapter list. When no terminal ID can be found, a search
 * is opened instead, prefilled from queryString. The store is handed across configuration changes,
 * so a rotated activity redraws from the retained DataSet without a new request.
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
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.MergeAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class TerminalSettlementDetails extends TMSListActivity {

    @SuppressWarnings("unused")
    private Global global;

    /**
     * Latest request; onPause cancels it while running and onResume restarts it through
     * executeTask if it was cancelled.
     */
    private TerminalTask mTask;
    /**
     * Holds the terminal ID, location and fetched DataSet; it is replaced on each VIEW intent and
     * retained across configuration changes.
     */
    private TerminalDataStore terminalStore;

    /**
     * Text to prefill the next search; onSearchRequested clears it after use, so only one search
     * gets the prefill.
     */
    private String queryString = "";
    private SearchManager sm;
    
    private Intent queryIntent;
    private String queryAction;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = (Global) this.getApplication();
        currentClass = global.setCurrentClass(TerminalSettlementDetails.class);
        
        sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Closing the search with no terminal chosen leaves nothing to show, so the activity
        // finishes; if an ID is already loaded it stays open.
        sm.setOnCancelListener(new SearchManager.OnCancelListener() {
			public void onCancel() {
				if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0)
					finish();
			}
		});
        
        FavManager = new TMSFavoritesManager(this);

        Object data = getLastNonConfigurationInstance();
        // A retained store without a DataSet means the earlier request never finished, so the
        // intent is handled again from scratch.
        if (data == null || ((TerminalDataStore) data).getTerminal() == null) {
            terminalStore = new TerminalDataStore();
			handleSearchQuery();
        } else {
            terminalStore = (TerminalDataStore) data;
            // The layout must be set before loadTerminalData, which installs the list adapter into
            // it.
            setContentView(R.layout.settlement_details_view);
            loadTerminalData(terminalStore.getTerminal());
        }
    }

    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh reruns the lookup with the current intent; the ID already in the store
                // is kept unless the intent carries a data URI.
                getTerminal(getIntent());
                return true;
            case R.id.menu_favorite:
            	// The favorite saves the same ID and location that make up the list header label,
            	// under FAVORITE_SETTLEMENT_DETAILS.
            	String friendlyname = terminalStore.terminalID +
				" - " + terminalStore.terminalLocation;
            	HashMap<String, Object> details = new HashMap<String, Object>();
            	details.put("terminalid", terminalStore.terminalID);
            	details.put("location", terminalStore.terminalLocation);
            	FavManager.addFavorite(friendlyname, TMSFavoritesManager.FAVORITE_SETTLEMENT_DETAILS, details); 
            	return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }
    
    private void handleSearchQuery(){
    	queryIntent = getIntent();
    	queryAction = queryIntent.getAction();
    	// SEARCH opens the search UI rather than loading anything, and VIEW looks up the terminal;
    	// any other action leaves the activity with no content and no request.
    	if(Intent.ACTION_SEARCH.equals(queryAction)){
    		onSearchRequested();
    	}else if(Intent.ACTION_VIEW.equals(queryAction)){
    		getTerminal(queryIntent);
    	}
	}
    
    @Override
	public boolean onSearchRequested(){
    	// startSearch opens the search UI with queryString as its initial text, unselected,
    	// without extra app data and not as a global search.
    	if(!TextUtils.isEmpty(queryString)){
    		startSearch(queryString, false, null, false);
    		queryString = "";
    		return true;
    	}
		return super.onSearchRequested();
	}

     private void getTerminal(final Intent intent) {

 		// Try to pick up data formatted URI
 		Uri data = intent.getData();
 		if (data != null) {
 			// The last path segment holds the ID, optionally followed by the location. For
 			// example, "12345678 - Main St" is longer than 8 characters, so the location is taken
 			// from index 11 ("Main St") and the ID is the first 8 characters, trimmed. A segment
 			// of 9 to 11 characters yields an empty location.
 			terminalStore.terminalID = data.getLastPathSegment();
 			if(terminalStore.terminalID.length() > 8){
 				terminalStore.terminalLocation = terminalStore.terminalID.substring(Math.min(11, terminalStore.terminalID.length()), terminalStore.terminalID.length());
 				terminalStore.terminalID = terminalStore.terminalID.substring(0, 8).trim();
 			}else{
 				terminalStore.terminalLocation = "";
 			}
 		}

 		// Extras are read only when the URI gave no ID, so a URI takes priority over the
 		// TerminalId and Location extras.
 		if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0){
 			try{
 				terminalStore.terminalID = intent.getStringExtra("TerminalId");
 				terminalStore.terminalLocation = intent.getStringExtra("Location");
 			}catch(Throwable t){
 				// A failure while reading extras is passed on only if an ID was already read;
 				// otherwise the user is sent to a search prefilled with QueryLocation.
 				if(terminalStore.terminalID != null && terminalStore.terminalID.length() != 0)
 					throw t;
 				queryString = intent.getStringExtra("QueryLocation");
 				onSearchRequested();
 				return;
 			}
 			// With no ID from either source, a search is opened instead, prefilled with the
 			// QueryLocation extra when it is present.
 			if(terminalStore.terminalID == null || terminalStore.terminalID.length() == 0){
 				queryString = intent.getStringExtra("QueryLocation");
 				onSearchRequested();
 				return;
 			}
 		}
 		executeTask();
 	}
	
	private void executeTask(){
		// The request gets only the terminal ID, under the key "terminalID"; the location is used
		// for display alone.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("terminalID", terminalStore.terminalID);
		mTask = new TerminalTask();
		mTask.execute(new Map[] { map });
	}

    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        return terminalStore;
    }

    public void onPause() {
        super.onPause();

        if ((mTask != null) && (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mTask.cancel(true);
        }
    }

    public void onResume() {
        super.onResume();
        // Only a task cancelled by onPause is restarted here; a task that completed is not rerun
        // on resume.
        if (mTask != null && mTask.isCancelled()) {
            executeTask();
        }
    }

	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
		// setIntent makes a later refresh use this intent rather than the one that first started
		// the activity.
		setIntent(intent);
		
		String action = intent.getAction();
		if(Intent.ACTION_SEARCH.equals(action)){
			onSearchRequested();
		}else if(Intent.ACTION_VIEW.equals(action)){
			// A fresh store drops the previous terminal's ID, so getTerminal cannot fall back to
			// it when the new intent lacks one.
			terminalStore = new TerminalDataStore();
			getTerminal(intent);
		}
	}

    private class TerminalDataStore {

        protected String terminalID = "";
        protected String terminalLocation = "";
        protected DataSet terminal;
        
        public void setTerminal(DataSet terminalList) {
            terminal = terminalList;
        }

        public DataSet getTerminal() {
            return terminal;
        }
    }
    
    private class TerminalTask extends AsyncDataSetRequest {

    	public TerminalTask(){
    		super(TerminalSettlementDetails.this, "GetSettlementDetails");
    	}
    	
        // can use UI thread here
        @Override
        protected void onPreExecute() {
            // Dialog id 1000 is also the one removed in onCancelled and onPostExecute, so all
            // three must use the same id.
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

            // A null result or one with no tables ends the activity after a notice, so
            // loadTerminalData always receives at least one table.
            if (result == null || result.getTables().size() == 0) {
                Toast.makeText(TerminalSettlementDetails.this, "No Settlement Data available at this time.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            setContentView(R.layout.settlement_details_view);
            terminalStore.setTerminal(result);
            loadTerminalData(result);

    }
}

    private void loadTerminalData(DataSet terminalList) {
        MergeAdapter ma = new MergeAdapter();

        // load custom layout
        DataTable vaultCashTable = null;
        DataTable splitsTable = null;
        
        // Tables are matched by exact name; any other table is ignored, and a later table with the
        // same name replaces an earlier one.
        for (DataTable dt: terminalList.getTables()){
        	if(dt.getTableName().equals("VaultCash"))
        		vaultCashTable = dt;
        	else if(dt.getTableName().equals("SurchargeSplits"))
        		splitsTable = dt;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        
        // This view holds both the terminal header and the vault-cash fields. It is added to the
        // list only inside the VaultCash branch, so without that table the header is not shown
        // either.
        View v = inflater.inflate(R.layout.settlement_details_vault_cash, null);
        
        TextView tv = (TextView)v.findViewById(R.id.terminal_id_location);
        tv.setText(terminalStore.terminalID + " - " + terminalStore.terminalLocation);
        tv.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent overview = new Intent(Intent.ACTION_VIEW);
				overview.setClass(TerminalSettlementDetails.this, TerminalOverview.class);
				overview.putExtra("TerminalId", terminalStore.terminalID);
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing TerminalOverview in the task and
				// closes the activities above it, instead of stacking a new one.
				overview.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(overview);
			}
		});
        
        if(vaultCashTable != null){
	        // Only the first row is shown; any further rows are ignored.
	        DataRow dr = vaultCashTable.getRow(0);
	
	        tv = (TextView)v.findViewById(R.id.vault_account_name);
	        tv.setText(dr.get("AccountName").trim());
	
	        tv = (TextView)v.findViewById(R.id.vault_routing);
	        tv.setText(dr.get("ABA").trim());
	
	        tv = (TextView)v.findViewById(R.id.vault_account);
	        tv.setText(dr.get("AccountNumber").trim());
	
	        tv = (TextView)v.findViewById(R.id.vault_effective_date);
	        tv.setText(dr.get("StartDateString").trim());
	
	        tv = (TextView)v.findViewById(R.id.vault_stop_date);
	        tv.setText(dr.get("StopDateString").trim());
	
	        tv = (TextView)v.findViewById(R.id.vault_status);
	        tv.setText(dr.get("StatusDesc").trim());
	        
	        ma.addView(v);
        }
        
        if(splitsTable != null){
	        // Currency follows the device locale; for example, an Amount of "25.5" shows as
	        // "$25.50" under a US locale.
	        NumberFormat formatter = NumberFormat.getCurrencyInstance();
	        
	        for (DataRow dr : splitsTable.getRows()) {
	        	
	        	v = inflater.inflate(R.layout.settlement_details_split, null);
	        	
	        	// Boolean.parseBoolean is true only for "true" in any case; any other value,
	        	// including null, leaves the badge as the layout sets it.
	        	if(Boolean.parseBoolean(dr.get("IsDefaultSplit"))){
	        		v.findViewById(R.id.split_default).setVisibility(View.VISIBLE);
	        	}
	        	
	        	tv = (TextView)v.findViewById(R.id.split_account_name);
	            tv.setText(dr.get("AccountName").trim());
	
	            tv = (TextView)v.findViewById(R.id.split_routing);
	            tv.setText(dr.get("ABA").trim());
	
	            tv = (TextView)v.findViewById(R.id.split_account);
	            tv.setText(dr.get("AccountNumber").trim());
	            
	            tv = (TextView)v.findViewById(R.id.split_amount);
	            try{
	            	// An Amount that is missing or not a number is shown as zero in currency form.
	            	double currency = Double.parseDouble(dr.get("Amount"));
	            	tv.setText(formatter.format(currency));
	            }catch(Exception e){
	            	tv.setText(formatter.format(0.0));
	            }
	            
	            tv = (TextView)v.findViewById(R.id.split_percent);
	            try{
	            	// The % pattern multiplies by 100, so a Percentage of "0.125" shows as
	            	// "12.5%"; an unparsable value shows as zero percent.
	            	tv.setText(MessageFormat.format("{0,number,#.##%}",Double.parseDouble(dr.get("Percentage"))));
	            }catch(Exception e){
	            	tv.setText(MessageFormat.format("{0,number,#.##%}",0.0));
	            }
	        
	            tv = (TextView)v.findViewById(R.id.split_settled);
	            tv.setText(dr.get("DispSettleFreq").trim());
	
	            tv = (TextView)v.findViewById(R.id.split_effective_date);
	            tv.setText(dr.get("StartDateString").trim());
	
	            tv = (TextView)v.findViewById(R.id.split_stop_date);
	            tv.setText(dr.get("StopDateString").trim());
	
	            tv = (TextView)v.findViewById(R.id.split_status);
	            tv.setText(dr.get("StatusDesc").trim());
	            
	            ma.addView(v);
	        }
        }
        
        // The adapter holds one view per split, plus the header view when vault cash was present.
        setListAdapter(ma);
    }

}
