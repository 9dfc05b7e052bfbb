/*
 * Fetches and displays the alert details of one terminal. The terminal comes from the intent's
 * "TerminalId" extra, and the request ("GetTerminalAlertDetails") also sends the user ID from
 * Global. A private TerminalDataStore holds the terminal ID, an optional "ID - location" header
 * text and the fetched DataSet. The store is retained across configuration changes, so a rotation
 * redraws from it without a new request. loadTerminalData decides which alerts exist from the
 * AlertID rows of the DataTable in Global's object holder. It then matches them to named tables in
 * the fetched DataSet, and shows a section only when both agree. The request is cancelled in
 * onPause and started again in onResume.
 */
package com.lanleto.tms.terminals;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TerminalAlerts extends TMSActivity {
	/**
	 * Holds the state that survives rotation. It is replaced with a fresh instance whenever a new
	 * terminal is requested through an ACTION_VIEW intent.
	 */
	private TerminalDataStore terminalStore;
	
	private Global global;
	/**
	 * The most recent request; onPause and onResume inspect it to cancel or restart the fetch.
	 */
	private TerminalAlertsTask mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		global = (Global)getApplication();
		currentClass = (global.setCurrentClass(TerminalAlerts.class));
		
		Object data = getLastNonConfigurationInstance();
    	// A retained store is reused only if it already holds a fetched DataSet; a store whose
    	// request never finished is discarded and the fetch starts over.
    	if (data == null || ((TerminalDataStore)data).getTerminal() == null) {
    		terminalStore = new TerminalDataStore();
    		getTerminal(getIntent());
    	}
    	else {
    		terminalStore = (TerminalDataStore)data;
    		// The layout must be set before loadTerminalData, which looks up every view by ID.
    		setContentView(R.layout.terminal_alerts);
    		loadTerminalData(terminalStore.getTerminal());
    	}
	}
	
	/**
	 * The returned store is what onCreate later receives from getLastNonConfigurationInstance
	 * after a configuration change.
	 */
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		return terminalStore;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Search and favorite items are stripped each time the menu is prepared, so they never
		// appear on this screen.
		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.menu_favorite);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh keeps the current store, so a location text set earlier remains unless the
			// intent carries a new Location extra.
			getTerminal(getIntent());
			return true;
			
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		
		// Storing the new intent makes later refreshes and the restart in onResume use this
		// terminal rather than the previous one.
		setIntent(intent);
		
		String action = intent.getAction();
		
		if (Intent.ACTION_SEARCH.equals(action)) {
			onSearchRequested();
		}

		else if (Intent.ACTION_VIEW.equals(action)) {
			// A new store clears the previous terminal's location text and DataSet before fetching
			// the new terminal.
			terminalStore = new TerminalDataStore();
			getTerminal(intent);
		}
	}
	
	/*
	 * Catch WS Asyc Task and cancel if still running.
	 */ 
	@Override
	public void onPause() {
	    super.onPause();
	    // Only a running task is cancelled; onResume relies on the cancelled state to know it must
	    // fetch again.
	    if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
	        mTask.cancel(true);
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // A task cancelled in onPause is rerun with the current intent; a task that completed is
	    // not repeated.
	    if (mTask != null && mTask.isCancelled()) {
	        getTerminal(getIntent());
	    }
	}
	
	/**
	 * Despite their names, setTerminal and getTerminal store and return the alert DataSet, not a
	 * terminal object.
	 */
	private class TerminalDataStore {
		protected String terminalID;
		/**
		 * Null means the intent had no Location extra; the header then shows the bare terminal ID.
		 */
		protected String terminalIdLocation = null;
		protected DataSet terminalAlerts;
		
		public void setTerminalIdLocation(final String idLocation) {
			terminalIdLocation  = idLocation;
		}
		
		public boolean isIdLocation() {
			return terminalIdLocation != null;
		}
		
		public String getTerminalIdLocation() {
			return terminalIdLocation;
		}
		
		public void setTerminal(final DataSet terminal) {
			terminalAlerts = terminal;
		}
		
		public DataSet getTerminal() {
			return terminalAlerts;
		}
	}
	
	private void getTerminal(final Intent intent) {		
		// Without a TerminalId extra there is nothing to request, so the activity closes without
		// starting a task.
		terminalStore.terminalID = intent.getStringExtra("TerminalId");
		
		if (terminalStore.terminalID == null) {
			finish();
			return;
		}
		
		String location = intent.getStringExtra("Location");
		if (location != null) {
			// For example, TerminalId "42" and Location "Lobby" give the header text "42 - Lobby".
			terminalStore.setTerminalIdLocation(terminalStore.terminalID + " - " + location);
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("terminalID", terminalStore.terminalID);
		// The parameter names terminalID and userID are the keys the request sends.
		params.put("userID", Integer.toString(global.getUserID()));
		
		mTask = new TerminalAlertsTask();
		
		mTask.execute(params);
	}
	
	private class TerminalAlertsTask extends AsyncDataSetRequest {
		public TerminalAlertsTask() {
			super(TerminalAlerts.this, "GetTerminalAlertDetails");
		}
		
		@Override
		protected void onPreExecute() {
			// Dialog ID 1000 is shared with onCancelled and onPostExecute, which remove it.
			showDialog(1000);
		}
		
		@Override
		protected void onCancelled() {
			removeDialog(1000);
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(DataSet dataSet) {
			removeDialog(1000);
				
			// A null result leaves the activity without setting a layout; it shows a toast and
			// closes.
			if (dataSet == null) {
				Toast.makeText(TerminalAlerts.this, "Data not available at this time. Try again.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}	
			// Setting a fresh layout before loading means a refresh does not stack dispute rows on
			// top of those from the previous load. Storing the DataSet lets a rotation redraw
			// without fetching.
			setContentView(R.layout.terminal_alerts);
			terminalStore.setTerminal(dataSet);
			TerminalAlerts.this.loadTerminalData(dataSet);
		}
	}
	
	/**
	 * Works within the UI thread so no need to use a Futures patterns or extra threads.
	 * 
	 * @param dataSet - the alert details returned by the web service
	 */
	private void loadTerminalData(final DataSet dataSet) {
		ArrayList<DataRow> rows;
		
		try {
			// The list of active alerts comes from Global's object holder, not from the dataSet
			// argument. A holder that is null or is not a DataTable throws here, and the catch
			// turns that into a null list.
			DataTable dt = (DataTable)global.getObjectHolder();
			rows = dt.getRows();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			rows = null;
		}
		
		// No alert rows is treated as an invalid state; the user sees a toast and the activity
		// closes.
		if (rows == null || rows.size() == 0) {
			// we have invalid state
			Toast.makeText(TerminalAlerts.this, "Unexpected error. No alerts available to display. Try again.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Set bools as we parse out the nodes so that we know what tables exist and can go about loading up the correct views
		boolean hasAlerts = false;
		// Each flag records that a matching AlertID row was seen; hasAlerts is true once any of
		// them is set.
		boolean ALERT_OFFLINE = false;
		boolean ALERT_LOW_ON_CASH = false;
		boolean ALERT_INACTIVE = false;
		boolean ALERT_UNSETTLED_FUNDS = false;
		boolean ALERT_INCOMPLETE = false;
		boolean ALERT_SETTLEMENT_CHANGE = false;
		boolean ALERT_EXPIRING_CONTRACT = false;
		boolean ALERT_PENDING_DISPUTE = false;
		String alertId;
		
		// Parse Alert nodes for what is displayed
		for (DataRow row : rows) {
			// Each recognised AlertID string sets hasAlerts and exactly one flag, for example "4"
			// sets ALERT_LOW_ON_CASH. Rows with an unknown or missing ID change nothing, so
			// hasAlerts stays false if no row matches.
			alertId = row.getValue("AlertID");
			
			if (alertId == null) {
				continue;
			}
			else if (alertId.equals("1")) {
				hasAlerts = true;
				ALERT_OFFLINE = true;
			}
			else if (alertId.equals("4")) {
				hasAlerts = true;
				ALERT_LOW_ON_CASH = true;
			}
			else if (alertId.equals("3")) {
				hasAlerts = true;
				ALERT_INACTIVE = true;
			}
			else if (alertId.equals("2")) {
				hasAlerts = true;
				ALERT_UNSETTLED_FUNDS = true;
			}
			else if (alertId.equals("8")) {
				hasAlerts = true;
				ALERT_INCOMPLETE = true;
			}
			else if (alertId.equals("7")) {
				hasAlerts = true;
				ALERT_SETTLEMENT_CHANGE = true;
			}
			else if (alertId.equals("9")) {
				hasAlerts = true;
				ALERT_EXPIRING_CONTRACT = true;
			}
			else if (alertId.equals("5")) {
				hasAlerts = true;
				ALERT_PENDING_DISPUTE = true;
			}
		}
		
		// Go through the data tables and determine which tables hold what type of data
		DataTable offline = null;
		DataTable lowOnCash = null;
		DataTable inactive = null;
		DataTable unsettledFunds = null;
		DataTable incomplete = null;
		DataTable settlementChange = null;
		DataTable expiringContract = null;
		DataTable pendingDisputes = null;
		
		// A table is picked only when its name matches and its alert flag is set, so a table
		// without a matching AlertID row is ignored. If two tables share a name, the later one
		// wins.
		for (DataTable dt : dataSet.getTables()) {
			String tblName = dt.getTableName();
			
			if (tblName.equals("Offline") && ALERT_OFFLINE) {
				offline = dt;
			}
			else if (tblName.equals("LowOnCash") && ALERT_LOW_ON_CASH) {
				lowOnCash = dt;
			}
			else if (tblName.equals("InactiveTerminal") && ALERT_INACTIVE) {
				inactive = dt;
			}
			else if (tblName.equals("UnsettledFunds") && ALERT_UNSETTLED_FUNDS) {
				unsettledFunds = dt;
			}
			else if (tblName.equals("IncompleteTerminal") && ALERT_INCOMPLETE) {
				incomplete = dt;
			}
			else if (tblName.equals("SettlementChange") && ALERT_SETTLEMENT_CHANGE) {
				settlementChange = dt;
			}
			else if (tblName.equals("ExpiringContract") && ALERT_EXPIRING_CONTRACT) {
				expiringContract = dt;
			}
			else if (tblName.equals("PendingDispute") && ALERT_PENDING_DISPUTE) {
				pendingDisputes = dt;
			}
		}
		
		TextView terminalHeader = (TextView)findViewById(R.id.terminal_id);
		
		// The header shows "ID - location" when a Location extra was given, otherwise just the
		// terminal ID.
		if (terminalStore.isIdLocation()) {
			terminalHeader.setText(terminalStore.getTerminalIdLocation());
		}
		else {
			terminalHeader.setText(terminalStore.terminalID);
		}
		
		terminalHeader.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(TerminalAlerts.this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalStore.terminalID);
				// CLEAR_TOP means that, if TerminalOverview is already in the task, the activities
				// above it are closed.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		if (hasAlerts) {
			// The no-alerts message is hidden only when at least one AlertID was recognised;
			// otherwise it keeps the visibility the layout gives it.
			findViewById(R.id.no_alerts).setVisibility(View.GONE);
		}
		
		DataRow tempRow;
		double tempValue;
		String tempString;
		
		// Each single-row section shows its label and body with values from the table's first row
		// only, and hides both when the table was not selected.
		if (offline != null) {
			findViewById(R.id.offline_label).setVisibility(View.VISIBLE);
			findViewById(R.id.offline).setVisibility(View.VISIBLE);
			
			tempRow = offline.getRow(0);
			
			tempString = tempRow.getValue("description");
			TextView txtProblem = (TextView)findViewById(R.id.problem_reported);
			txtProblem.setText(tempString);
			
			tempString = tempRow.getValue("timeOffline");
			TextView txtHours = (TextView)findViewById(R.id.hours_offline);
			txtHours.setText(tempString);
		}
		else {
			findViewById(R.id.offline_label).setVisibility(View.GONE);
			findViewById(R.id.offline).setVisibility(View.GONE);
		}
		
		if (lowOnCash != null) {
			findViewById(R.id.low_on_cash_label).setVisibility(View.VISIBLE);
			findViewById(R.id.low_on_cash).setVisibility(View.VISIBLE);
			
			tempRow = lowOnCash.getRow(0);
			
			TextView txtApproxBal = (TextView)findViewById(R.id.approx_balance);
			
			try {
				// A value that fails to parse is logged and the field keeps its layout text. A
				// value such as "1250.5" is formatted as currency in the device's default locale,
				// for example $1,250.50 in a US locale.
				tempValue = Double.parseDouble(tempRow.getValue("currentBalance"));
				txtApproxBal.setText(NumberFormat.getCurrencyInstance().format(tempValue));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			findViewById(R.id.low_on_cash_label).setVisibility(View.GONE);
			findViewById(R.id.low_on_cash).setVisibility(View.GONE);
		}
		
		if (inactive != null) {
			findViewById(R.id.inactive_label).setVisibility(View.VISIBLE);
			findViewById(R.id.inactive).setVisibility(View.VISIBLE);
			
			tempRow = inactive.getRow(0);
			
			// String fields are shown exactly as the service returns them; a missing column passes
			// whatever getValue returns straight to setText.
			tempString = tempRow.getValue("lastCommTimeString");
			TextView txtLastComm = (TextView)findViewById(R.id.last_communication);
			txtLastComm.setText(tempString);
			
			tempString = tempRow.getValue("tranDtTimString");
			TextView txtLastTran = (TextView)findViewById(R.id.last_transaction);
			txtLastTran.setText(tempString);
			
			tempString = tempRow.getValue("Response");
			TextView txtResponse = (TextView)findViewById(R.id.response);
			txtResponse.setText(tempString);
			
			tempString = tempRow.getValue("hoursInactive");
			TextView txtInactiveHours = (TextView)findViewById(R.id.hours_inactive);
			txtInactiveHours.setText(tempString);
		}
		else {
			findViewById(R.id.inactive_label).setVisibility(View.GONE);
			findViewById(R.id.inactive).setVisibility(View.GONE);
		}
		
		if (unsettledFunds != null) {
			findViewById(R.id.unsettled_funds_label).setVisibility(View.VISIBLE);
			findViewById(R.id.unsettled_funds).setVisibility(View.VISIBLE);
			
			tempRow = unsettledFunds.getRow(0);
			
			TextView txtUsCash = (TextView)findViewById(R.id.cash);
			try {
				// The two amounts are parsed in separate try blocks, so a bad cash value still
				// lets the surcharge be shown.
				tempValue = Double.parseDouble(tempRow.getValue("unsettledCash"));
				txtUsCash.setText(NumberFormat.getCurrencyInstance().format(tempValue));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			TextView txtUsSurcharge = (TextView)findViewById(R.id.surcharge);
			try {
				tempValue = Double.parseDouble(tempRow.getValue("unsettledSurcharge"));
				txtUsSurcharge.setText(NumberFormat.getCurrencyInstance().format(tempValue));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			tempString = tempRow.getValue("daysUnsettled");
			TextView txtDaysUnsettled = (TextView)findViewById(R.id.days_unsettled);
			txtDaysUnsettled.setText(tempString);
		}
		else {
			findViewById(R.id.unsettled_funds_label).setVisibility(View.GONE);
			findViewById(R.id.unsettled_funds).setVisibility(View.GONE);
		}
		
		if (incomplete != null) {
			findViewById(R.id.incomplete_label).setVisibility(View.VISIBLE);
			findViewById(R.id.incomplete).setVisibility(View.VISIBLE);
			
			tempRow = incomplete.getRow(0);
			
			tempString = tempRow.getValue("currentTerminalStatus");
			TextView txtStatus = (TextView)findViewById(R.id.status);
			txtStatus.setText(tempString);
			
			tempString = tempRow.getValue("diffDate");
			TextView txtIncompleteDaysLeft = (TextView)findViewById(R.id.incomplete_days_left);
			txtIncompleteDaysLeft.setText(tempString);
		}
		else {
			findViewById(R.id.incomplete_label).setVisibility(View.GONE);
			findViewById(R.id.incomplete).setVisibility(View.GONE);
		}
		
		if (settlementChange != null) {
			findViewById(R.id.settlement_changes_label).setVisibility(View.VISIBLE);
			findViewById(R.id.settlement_changes).setVisibility(View.VISIBLE);
			
			tempRow = settlementChange.getRow(0);
			
			TextView txtCurrentSchargeFee = (TextView)findViewById(R.id.surcharge_fee);
			try {
				// Only the surcharge fee is parsed as money; the change counts and date below are
				// shown as raw strings.
				tempValue = Double.parseDouble(tempRow.getValue("currentSurchargeFee"));
				txtCurrentSchargeFee.setText(NumberFormat.getCurrencyInstance().format(tempValue));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			tempString = tempRow.getValue("cashSettlementChangeCount");
			TextView txtCashChanges = (TextView)findViewById(R.id.cash_changes);
			txtCashChanges.setText(tempString);
			
			tempString = tempRow.getValue("surchargeSettlementChangeCount");
			TextView txtSurchargeChanges = (TextView)findViewById(R.id.surcharge_changes);
			txtSurchargeChanges.setText(tempString);
			
			tempString = tempRow.getValue("latestSettlementChangeString");
			TextView txtDateChanged = (TextView)findViewById(R.id.date_changed);
			txtDateChanged.setText(tempString);
		}
		else {
			findViewById(R.id.settlement_changes_label).setVisibility(View.GONE);
			findViewById(R.id.settlement_changes).setVisibility(View.GONE);
		}
		
		if (expiringContract != null) {
			findViewById(R.id.expiring_contract_label).setVisibility(View.VISIBLE);
			findViewById(R.id.expiring_contract).setVisibility(View.VISIBLE);
			
			tempRow = expiringContract.getRow(0);
			
			tempString = tempRow.getValue("terminationDateString");
			TextView txtTerminationDate = (TextView)findViewById(R.id.termination_date);
			txtTerminationDate.setText(tempString);
			
			tempString = tempRow.getValue("DaysLeft");
			TextView txtExpiringContractDaysLeft = (TextView)findViewById(R.id.expiring_contract_days_left);
			txtExpiringContractDaysLeft.setText(tempString);
		}
		else {
			findViewById(R.id.expiring_contract_label).setVisibility(View.GONE);
			findViewById(R.id.expiring_contract).setVisibility(View.GONE);
		}
		
		// Unlike the other sections, disputes use every row of the table, and only the label is
		// toggled rather than a body view.
		if (pendingDisputes != null) {
			View v;
			findViewById(R.id.disputes_label).setVisibility(View.VISIBLE);
			
			ViewGroup disputePlaceholder = (ViewGroup)findViewById(R.id.pending_disputes_placeholder);
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
			for (DataRow row : pendingDisputes.getRows()) {
				// A new dispute view is inflated for each row without a parent and is filled
				// before being appended to the placeholder.
				v = inflater.inflate(R.layout.terminal_alerts_dispute, null);
				
				tempString = row.getValue("messageNumber");
				TextView txtMessageNumber = (TextView)v.findViewById(R.id.message_number);
				txtMessageNumber.setText(tempString);
				
				tempString = row.getValue("networkAdjustmentID");
				TextView txtNetworkAdjustment = (TextView)v.findViewById(R.id.network_adjustment);
				txtNetworkAdjustment.setText(tempString);
				
				tempString = row.getValue("tranDtTimString");
				TextView txtTransactionDate = (TextView)v.findViewById(R.id.transaction_date);
				txtTransactionDate.setText(tempString);
				
				tempString = row.getValue("gatewayNetwork");
				TextView txtNetwork = (TextView)v.findViewById(R.id.network);
				txtNetwork.setText(tempString);
				
				tempString = row.getValue("reasonDescription");
				TextView txtDisputeType = (TextView)v.findViewById(R.id.dispute_type);
				txtDisputeType.setText(tempString);
				
				tempString = row.getValue("PAN");
				TextView txtPan = (TextView)v.findViewById(R.id.pan);
				txtPan.setText(tempString);
				
				tempString = row.getValue("sequenceNumber");
				TextView txtSequenceNumber = (TextView)v.findViewById(R.id.sequence);
				txtSequenceNumber.setText(tempString);
				
				TextView txtAmountRequested = (TextView)v.findViewById(R.id.amount_requested);
				try {
					// The requested amount and the variance are each formatted as currency on
					// their own, so a bad value blanks only its own field.
					tempValue = Double.parseDouble(row.getValue("AmtReq"));
					txtAmountRequested.setText(NumberFormat.getCurrencyInstance().format(tempValue));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				TextView txtAmountVariance = (TextView)v.findViewById(R.id.amount_variance);
				try {
					tempValue = Double.parseDouble(row.getValue("amountVariance"));
					txtAmountVariance.setText(NumberFormat.getCurrencyInstance().format(tempValue));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				tempString = row.getValue("lastDayToRepresentString");
				TextView txtLastDay = (TextView)v.findViewById(R.id.last_day);
				txtLastDay.setText(tempString);
				
				try {
					// A failed addView is logged and the loop moves on to the next dispute.
					disputePlaceholder.addView(v);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
		else {
			// With no disputes only the label is hidden; the placeholder simply stays empty.
			findViewById(R.id.disputes_label).setVisibility(View.GONE);
		}
	}
}
