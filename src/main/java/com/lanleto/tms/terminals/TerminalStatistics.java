/*
 * Shows transaction statistics for one terminal (business-day totals, month-to-date totals and
 * averages), fetched with the "GetTerminalStatistics" request. getTerminal reads the TerminalId
 * and optional Location extras into the shared TerminalDataStore, then starts
 * TerminalStatisticsTask with the terminal ID and the user's ID. Its onPostExecute sets the
 * layout, stores the DataSet and calls loadTerminalData to fill fixed text fields. The store is
 * retained across configuration changes, so a rotated activity redraws without a new request. A
 * refresh, a resume after cancellation and a new VIEW intent all go back through getTerminal.
 */
package com.lanleto.tms.terminals;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class TerminalStatistics extends TMSActivity {

    @SuppressWarnings("unused")
    private Global global;

    /**
     * Latest request; onPause cancels it while running, and onResume reissues the whole lookup if
     * it was cancelled.
     */
    private TerminalStatisticsTask mTask;
    private TerminalDataStore terminalStore;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = (Global) this.getApplication();
        currentClass = global.setCurrentClass(TerminalStatistics.class);

        Object o = getLastNonConfigurationInstance();
        // A retained store without data means the request never completed, so the intent is
        // processed again.
        if (o == null || ((TerminalDataStore) o).getTerminal() == null) {
            terminalStore = new TerminalDataStore();
            getTerminal(getIntent());
        } else {
            terminalStore = (TerminalDataStore) o;
            // The layout must be set before loadTerminalData, which fills views by findViewById on
            // it.
            setContentView(R.layout.terminal_statistics);
            loadTerminalData(terminalStore.getTerminal());
        }
    }

    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        return terminalStore;
    }

    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh rereads the current intent, so the request goes out again with the same
                // ID, and the new DataSet replaces the shown one.
                getTerminal(getIntent());
                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    protected void onNewIntent(final Intent intent) {
	    super.onNewIntent(intent);
	    
	    // Stored so that refresh and resume read this intent's extras rather than those of the
	    // starting intent.
	    setIntent(intent);
	    
	    String action = intent.getAction();
	    if(Intent.ACTION_SEARCH.equals(action)){
	    	onSearchRequested();
	    }else if(Intent.ACTION_VIEW.equals(action)){
	    	// A new store clears the previous terminal's label and statistics; SEARCH keeps the
	    	// old store and only opens search.
	    	terminalStore = new TerminalDataStore();
	    	getTerminal(intent);
	    }
	}

    public void onPause() {
        super.onPause();

        if ((mTask != null) && (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mTask.cancel(true);
        }
    }

    public void onResume() {
        super.onResume();
        if (mTask != null && mTask.isCancelled()) {
            // The retained store is reused here, so a combined label set earlier stays unless the
            // intent supplies a new Location.
            getTerminal(getIntent());
        }
    }

    private void getTerminal(final Intent intent) {

            // The request carries the logged-in user's numeric ID from Global, as a string,
            // alongside the terminal ID.
            String userID = Integer.toString(global.getUserID());
            terminalStore.terminalID = intent.getStringExtra("TerminalId");
             
            // Without a TerminalId extra there is nothing to request, so the activity closes
            // without a notice.
            if(terminalStore.terminalID == null) {
            	finish();
            	return;
            }
            
            String terminalName = intent.getStringExtra("Location");
            
            // The combined "ID - Location" label is set only when Location is present; otherwise
            // loadTerminalData shows the bare ID.
            if(terminalName != null)
            	terminalStore.setTerminalIdLocation(terminalStore.terminalID + " - " +terminalName);
            
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("terminalID", terminalStore.terminalID);
            map.put("userID", userID);
            mTask = new TerminalStatisticsTask();
            mTask.execute(new Map[] { map });
        }

    /**
     * Shared between the UI and the task, and handed to the next instance on configuration
     * changes.
     */
    private class TerminalDataStore {

            /* Terminal ID combined with its location, when the location is known. */
    	
    		protected String terminalIdLocation = null;
            public void setTerminalIdLocation(String terminalIdLocation){
            	this.terminalIdLocation = terminalIdLocation;
            }
            
            /**
             * A null label means no location was given, so the bare terminal ID is shown instead.
             */
            public boolean isIdLocation(){
            	return terminalIdLocation != null;
            }
            
            public String getTerminalIdLocation(){
            	return terminalIdLocation;
            }
        
            /**
             * Set from the TerminalId extra on every lookup and also sent with the overview link.
             */
            protected String terminalID;
            protected DataSet terminalStats;

            public void setTerminal(DataSet terminalSet) {
                terminalStats = terminalSet;
            }

            public DataSet getTerminal() {
                return terminalStats;
            }
        }

    private class TerminalStatisticsTask extends AsyncDataSetRequest {

    	public TerminalStatisticsTask(){
    		super(TerminalStatistics.this, "GetTerminalStatistics");
    	}
    	
        // can use UI thread here
        @Override
        protected void onPreExecute() {
                // Dialog id 1000 is removed in both onCancelled and onPostExecute, which must use
                // the same id.
                showDialog(1000);
        }

		@Override
        protected void onCancelled() {
                removeDialog(1000);
                super.onCancelled();
        }

		@Override
        protected void onPostExecute(DataSet terminal) {
                removeDialog(1000);

                // Only a null result ends the activity. A DataSet with no tables still loads,
                // leaving every section unfilled and showing just the ID label.
                if (terminal == null) {
                        Toast.makeText(TerminalStatistics.this, "Data not available at this time. Try again.",
                                        Toast.LENGTH_SHORT).show();
                        finish();

                        return;
                }

                setContentView(R.layout.terminal_statistics);
                terminalStore.setTerminal(terminal);
                loadTerminalData(terminal);
        }
}

    private void loadTerminalData(final DataSet data) {

        DataTable dayStats = null;
        DataTable monthStats = null;
        DataTable averageStats = null;

        // Tables are matched by exact name; unknown names are ignored, and a repeated name keeps
        // the last table.
        for (DataTable dt: data.getTables()){
        	String tableName = dt.getTableName();
            if(tableName.equals("BusinessDateTrans"))
        		dayStats = dt;
        	else if(tableName.equals("MonthToDateTrans"))
        		monthStats = dt;
        	else if(tableName.equals("AveragesTrans"))
        		averageStats = dt;
        }

        // findViewById searches the content view, so this works only after setContentView with
        // terminal_statistics, as both callers do.
        TextView tv = (TextView)findViewById(R.id.terminal_id);
        if(terminalStore.isIdLocation())
        	tv.setText(terminalStore.getTerminalIdLocation());
        else
        	tv.setText(terminalStore.terminalID);
        
        tv.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent overview = new Intent(Intent.ACTION_VIEW);
				overview.setClass(TerminalStatistics.this, TerminalOverview.class);
				overview.putExtra("TerminalId", terminalStore.terminalID);
				// CLEAR_TOP reuses an existing TerminalOverview in the task and closes the
				// activities above it, rather than adding another.
				overview.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(overview);
			}
		});
        
        if(dayStats != null){
    
        	// Each section reads only the first row of its table.
        	DataRow dr = dayStats.getRow(0);

	        tv = (TextView)findViewById(R.id.bday_total_app_wd);
	        // Counts are shown as the raw strings from the row, without number formatting.
	        tv.setText(dr.getValue("totalAppWD"));
	
	        tv = (TextView)findViewById(R.id.bday_total_surchg_wd);
	        tv.setText(dr.getValue("totalSchgedWD"));
	
	        tv = (TextView)findViewById(R.id.bday_total_app_other);
	        tv.setText(dr.getValue("totalAppOther"));
	
	        tv = (TextView)findViewById(R.id.bday_total_reversed);
	        tv.setText(dr.getValue("totalReversed"));
	
	        tv = (TextView)findViewById(R.id.bday_total_denied);
	        tv.setText(dr.getValue("totalDenied"));
	
	        tv = (TextView)findViewById(R.id.bday_total_trans);
	        tv.setText(dr.getValue("totalTrans"));
	
	        tv = (TextView)findViewById(R.id.bday_total_dispensed);
	        
	        // Money is formatted in the device locale; for example, "1234.5" shows as "$1,234.50"
	        // under a US locale, and a missing or non-numeric value shows "N/A".
	        try {
	        	double currency = Double.parseDouble(dr.getValue("totalDispensed"));
	            NumberFormat formatter = NumberFormat.getCurrencyInstance();
	            tv.setText(formatter.format(currency));
	        } catch (Exception e) {
	        	e.printStackTrace();
	            tv.setText("N/A");
	        }
	
	        tv = (TextView)findViewById(R.id.bday_total_surcharge);
	        
	        try {
	        	double currency = Double.parseDouble(dr.getValue("totalSurcharged"));
	            NumberFormat formatter = NumberFormat.getCurrencyInstance();
	            tv.setText(formatter.format(currency));
	        } catch (Exception e) {
	        	e.printStackTrace();
	            tv.setText("N/A");
	        }
        }
        
        if(monthStats != null){
        	// Month-to-date shows an approved total in place of the business day's reversed,
        	// denied and transaction counts.
        	DataRow dr = monthStats.getRow(0);

	        tv = (TextView)findViewById(R.id.mtd_total_app_wd);
	        tv.setText(dr.getValue("totalAppWD"));
	
	        tv = (TextView)findViewById(R.id.mtd_total_surchg_wd);
	        tv.setText(dr.getValue("totalSchgedWD"));
	
	        tv = (TextView)findViewById(R.id.mtd_total_app_other);
	        tv.setText(dr.getValue("totalAppOther"));
	
	        tv = (TextView)findViewById(R.id.mtd_total_approved);
	        tv.setText(dr.getValue("totalApproved"));
	        
	        tv = (TextView)findViewById(R.id.mtd_total_dispensed);
	
	        try {
	        	double currency = Double.parseDouble(dr.getValue("totalDispensed"));
	        	NumberFormat formatter = NumberFormat.getCurrencyInstance();
	        	tv.setText(formatter.format(currency));
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	tv.setText("N/A");
	        }        
	
	        tv = (TextView)findViewById(R.id.mtd_total_surcharge);
	
	        try {
	        	double currency = Double.parseDouble(dr.getValue("totalSurcharged"));
	        	NumberFormat formatter = NumberFormat.getCurrencyInstance();
	        	tv.setText(formatter.format(currency));
	        } catch (Exception e) {
	        	e.printStackTrace();
	        tv.setText("N/A");
	        }
        }

        // Averages are shown as received, with no currency or number formatting, unlike the money
        // totals above.
        if(averageStats != null){
        	DataRow dr = averageStats.getRow(0);
	        tv = (TextView)findViewById(R.id.avg_dispensed_per_tran);
	        tv.setText(dr.getValue("DispensedPerTran"));
	
	        tv = (TextView)findViewById(R.id.avg_tran_rate_per_day);
	        tv.setText(dr.getValue("TranRatePerDay"));
	
	        tv = (TextView)findViewById(R.id.avg_dispensed_per_day);
	        tv.setText(dr.getValue("DispensedPerDay"));
	
	        tv = (TextView)findViewById(R.id.avg_surcharged_per_day);
	        tv.setText(dr.getValue("SurchargedPerDay"));
	
	        tv = (TextView)findViewById(R.id.avg_days_cash_load);
	        tv.setText(dr.getValue("DaysUntilCashLoad"));
        }
    }

}
