package com.lanleto.tms.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.alerts.disputes.PendingDisputesList;
import com.lanleto.tms.common.TMSAlertEntry;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid of the alert types this user may see. Each tile fetches its own count separately, and
 * tapping a tile with a non-zero count opens that alert's detail screen.
 */
public class TMSAlerts extends TMSActivity {

	private final int ID_OFFLINETERMINAL = 1;
	private final int ID_UNSETTLEDFUNDS = 2;
	private final int ID_INACTIVETERMINALS = 3;
	private final int ID_LOWCASH = 4;
	private final int ID_PENDINGDISPUTES = 5;
	private final int ID_SETTLEMENTCHANGES = 7;
	private final int ID_INCOMPLETETERMINALS = 8;
	private final int ID_EXPIRINGCONTRACTS = 9;
	private final int ID_ACHRETURN = 10;
	/**
	 * Each grid tile gets the view id ID_BASELINE + entry.id so loadAlertCount can find it with
	 * findViewById, e.g. alert 4 becomes view 104.
	 */
	private final static int ID_BASELINE = 100; // Used to fetch views by the resource id
	private final String LOG_TAG = "TMSAlertsV2";

	private Global global;
	/**
	 * Indexed by alert id. Length 11 covers the highest id, ID_ACHRETURN = 10. Slots for ids with
	 * no web method stay null.
	 */
	private AlertCountTask[] countTasks = new AlertCountTask[11];
	private TMSAlertsTask mTask;
	private GridView mGrid;

	/**
	 * Holds the fetched menu and entries. It is handed back through
	 * onRetainNonConfigurationInstance so a rotation does not refetch.
	 */
	private static AlertsDataStore store;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TMSAlerts.class);
		FavManager = new TMSFavoritesManager(this);

		Object data = getLastNonConfigurationInstance();

		setContentView(R.layout.alerts_v2);

		if (data == null || ((AlertsDataStore) data).alertsList == null) { // Activity started fresh, or rotated before the list came
			store = new AlertsDataStore();
			getAlertsMenu();
		} else {
			store = (AlertsDataStore) data;
			// Reuses the retained entries and counts without asking the server again.
			loadAvailableAlerts(false);
		}
	}

	/**
	 * Save AlertsDataSet to be used again when activity is rebuilt.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		return store;
	}

	@Override
	public void onPause() {

		super.onPause();

		// Make sure asyncTasks don't crash the activity
		// Cancelled tasks don't execute onPostExecute()
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}

		for (int i = 0; i < countTasks.length; i++) {
			if (countTasks[i] != null && countTasks[i].getStatus() == AsyncTask.Status.RUNNING) {
				countTasks[i].cancel(true);
				// Marks the entry as done with count -1 (NA) so no spinner is left. The task stays
				// cancelled, so onResume fetches that count again.
				loadAlertCount(countTasks[i].entry, null);
			}
		}

		// 1000 is the progress dialog shown by TMSAlertsTask.
		removeDialog(1000);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Fetch again what onPause cancelled
		if (mTask != null && mTask.isCancelled()) {
			// Re-running the menu request rebuilds all entries and starts their count fetches once
			// it succeeds.
			getAlertsMenu();
		}

		for (int i = 0; i < countTasks.length; i++) {
			if (countTasks[i] != null && countTasks[i].isCancelled()) {
				// Replaces countTasks[i] with a new task for the same entry.
				getAlertCount(countTasks[i].entry);
			}
		}
	}

	/**
	 * Called after the asyncTask for a particular alert is done.
	 * 
	 * @param entry an alerts entry that was just loaded
	 * @param result a dataSet with one table and one row with one field (Alerts) with the count.
	 */
	private synchronized void loadAlertCount(TMSAlertEntry entry, DataSet result) { // Populates an alert entry that was waiting for data

		// Cleared first so that a failed fetch also drops the spinner on the next redraw.
		entry.loading = false;

		try {
			if (result != null && result.getTable(0) != null) {

				// A missing row or a non-numeric value throws and ends as -1 in the catch.
				entry.count = Integer.parseInt(result.getTable(0).getRow(0).getValue("Alerts"));

			} else {
				entry.count = -1; // Something went wrong, display NA
			}
		} catch (Exception e) {
			e.printStackTrace();
			entry.count = -1; // Something went wrong, display NA
		}

		// Find the button (RelativeLayout) from the alert row that was just loaded.
		try {

			// Null while the tile is not built or not on screen. The adapter then shows the stored
			// count when it next draws the tile.
			RelativeLayout borderLay = (RelativeLayout) findViewById(ID_BASELINE + entry.id);
			if (borderLay != null) {
				// Disable buttons[views loaded] with 0 alerts
				if (entry.count == 0) {
					borderLay.setBackgroundResource(R.drawable.greyboxsmall);
					borderLay.setEnabled(false);
				} else {
					borderLay.setBackgroundResource(R.drawable.alerts_bluebox_selector);
					borderLay.setEnabled(true);
				}

				// Populate this row with counts and text
				ProgressBar progress = (ProgressBar) borderLay.findViewById(R.id.alert_progress);
				progress.setVisibility(View.GONE);
				TextView alertCount = (TextView) borderLay.findViewById(R.id.alert_count);
				// -1 means the fetch failed. Any count of 0 or more is shown formatted.
				if (entry.count > -1) {
					alertCount.setText(NumberFormat.getIntegerInstance().format(entry.count));
				} else {
					alertCount.setText(getString(R.string.na));
				}
				alertCount.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Possible we're no longer on this page. Just continue
			e.printStackTrace();
		}
	}

	/**
	 * Parses through the table of which alerts are available
	 * (List of AlertID and Name fields) then fetches the count.
	 * 
	 * @param firstLoad True parses the ds to build the array
	 */
	private void loadAvailableAlerts(final boolean firstLoad) {
		
		if (firstLoad) {
			try {
				// Replaces the list, so a refresh drops the old entries. Each entry starts its
				// count fetch as soon as it is added. On a parse error the loop stops and entries
				// added before it stay.
				store.alertsList = new ArrayList<TMSAlertEntry>();
				ArrayList<DataRow> rows = store.ds.getTable(0).getRows();
				if (rows.size() > 0) {
					for (DataRow row : rows) {
						int id = Integer.parseInt(row.getValue("AlertID"));
						String name = row.getValue("AlertName");
						TMSAlertEntry entry = new TMSAlertEntry(id, name);
						store.alertsList.add(entry);
						getAlertCount(entry);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Populate the grid with alerts in store.alertsList
		// Will use ProgressBar to show loading alert rows
		mGrid = (GridView) findViewById(R.id.alerts_grid);
		// A new adapter makes the grid redraw from store.alertsList.
		mGrid.setAdapter(new AlertsAdapter());
	}

	/**
	 * Fetches how many alerts of each type are available for this user
	 * Populates its corresponding row (entry) with this count
	 * Each loading alert will have a progress wheel along 
	 * with the getAlertMenu() (AlertsTask).
	 * 
	 * @param entry The alert to populate
	 */
	private void getAlertCount(TMSAlertEntry entry) {

		String webMethod = null;
		
		// Ids with no case here start no count task.
		switch (entry.id) {
			case ID_LOWCASH:
				webMethod = "GetLowCashAlertCounts";
				break;
			case ID_EXPIRINGCONTRACTS:
				webMethod = "GetExpiringContractAlertCounts";
				break;
			case ID_OFFLINETERMINAL:
				webMethod = "GetOfflineTerminalAlertCounts";
				break;
			case ID_INCOMPLETETERMINALS:
				webMethod = "GetIncompleteTerminalAlertCounts";
				break;
			case ID_PENDINGDISPUTES:
				webMethod = "GetPendingDisputeAlertCounts";
				break;
			case ID_ACHRETURN:
				webMethod = "GetACHReturnAlertCounts";
				break;
			case ID_UNSETTLEDFUNDS:
				webMethod = "GetUnsettledFundsAlertCounts";
				break;
			case ID_SETTLEMENTCHANGES:
				webMethod = "GetSettlementChangeAlertCounts";
				break;
			case ID_INACTIVETERMINALS:
				webMethod = "GetInactiveAlertCounts";
				break;
		}
		
		if (webMethod != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userID", Integer.toString(global.getUserID()));
	
			// Overwrites any earlier task reference for the same id, so pause and resume only
			// track the latest one.
			countTasks[entry.id] = new AlertCountTask(this, entry, webMethod);
			countTasks[entry.id].execute(params);
		}
	}

	/**
	 * Grabs the list of available alerts for the logged in user.
	 * Each alert will query the server for how many outstanding alerts there are.
	 * We can refresh the alerts list by pulling this dataset down and parsing it. 
	 */
	private void getAlertsMenu() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userID", Integer.toString(global.getUserID()));

		mTask = new TMSAlertsTask(this);
		mTask.execute(params);	
	}

	/**
	 * Handles user option Menu selections.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
			case R.id.menu_favorite:
				String title = getTitle().toString();
				// Saves this screen as a favorite under the activity title.
				FavManager.addFavorite(title, TMSFavoritesManager.FAVORITE_ALERTS);
				return true;
			case R.id.menu_refresh:
				getAlertsMenu();
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		//remove search
		menu.removeItem(R.id.menu_search);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 *  Opens the detail activity for the chosen alert.
	 * @param entry
	 */
	protected void invokeAlertActivity(TMSAlertEntry entry) {
		
		switch (entry.id) {
			case ID_OFFLINETERMINAL:
				Intent offlineIntent = new Intent(this, OfflineTerminalsDetail.class);
				// CLEAR_TOP closes activities above an existing instance of the detail screen
				// instead of stacking another copy.
				offlineIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(offlineIntent);
				break;
			case ID_UNSETTLEDFUNDS:
				Intent unsettledIntent = new Intent(this, UnsettledFundsDetail.class);
				unsettledIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(unsettledIntent);
				break;
			case ID_INACTIVETERMINALS:
				Intent inactiveIntent = new Intent(this, InactiveTerminalsDetail.class);
				inactiveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(inactiveIntent);
				break;
			case ID_LOWCASH:
				Intent lowCashIntent = new Intent(this, LowBalancesDetail.class);
				lowCashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(lowCashIntent);
				break;
			case ID_PENDINGDISPUTES:
				Intent disputeIntent = new Intent(this, PendingDisputesList.class);
				disputeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(disputeIntent);
				break;
			case ID_SETTLEMENTCHANGES:
				Intent settlementIntent = new Intent(this, SettlementChangesDetail.class);
				settlementIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(settlementIntent);
				break;
			case ID_INCOMPLETETERMINALS:
				Intent incompleteIntent = new Intent(this, IncompleteTerminalsDetail.class);
				incompleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(incompleteIntent);
				break;
			case ID_EXPIRINGCONTRACTS:
				Intent expiressoonIntent = new Intent(this, ExpiringContractsDetail.class);
				expiressoonIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(expiressoonIntent);
				break;
			case ID_ACHRETURN:
				Intent achIntent = new Intent(this, ACHReturnsDetail.class);
				achIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(achIntent);
				break;
			default:
				// Reached for ids the server allows but that have no detail screen here.
				Toast.makeText(this, entry.text + " alert not supported yet. ", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Maintain showing alerts for recreating the activity from screen rotations
	 */
	private class AlertsDataStore {
		protected DataSet ds;
		protected ArrayList<TMSAlertEntry> alertsList;
	}

	/**
	 * Used with GridView
	 */
	public class AlertsAdapter extends BaseAdapter {

		/**
		 * Caches the child views so recycled tiles skip findViewById.
		 */
		class ViewHolder {
			TextView alertText;
			TextView alertCount;
			ProgressBar progress;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;
	
			if (v == null) {
				LayoutInflater li = getLayoutInflater();		
				v = li.inflate(R.layout.alerts_v2_item, null);
				holder = new ViewHolder();
				holder.alertText = (TextView) v.findViewById(R.id.alert_text);
				holder.alertCount = (TextView) v.findViewById(R.id.alert_count);
				holder.progress = (ProgressBar) v.findViewById(R.id.alert_progress);
				v.setTag(holder);
				// The listener is attached once per inflated view. It reads the entry from the
				// text tag, so a recycled tile opens the alert it currently shows.
				v.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View clickedView) {
						TMSAlertEntry entry = (TMSAlertEntry) clickedView.findViewById(R.id.alert_text).getTag();
						invokeAlertActivity(entry);
					}
				});
			} else {
				holder = (ViewHolder) v.getTag();
			}

			TMSAlertEntry entry = store.alertsList.get(position);
			holder.alertText.setText(entry.text);
			holder.alertText.setTag(entry); // The click listener reads the entry from this tag

			if (entry.count == -1) {
				// Something went wrong, display NA
				holder.alertCount.setText(getString(R.string.na));
			} else {
				holder.alertCount.setText(NumberFormat.getIntegerInstance().format(entry.count));
			}

			// Zero-count tiles are greyed and disabled so they cannot be tapped.
			if (entry.count == 0) {
				v.setBackgroundResource(R.drawable.greyboxsmall);
				v.setEnabled(false);
			} else {
				v.setBackgroundResource(R.drawable.alerts_bluebox_selector);
				v.setEnabled(true);
			}
			// Lets loadAlertCount find this view once the count arrives
			v.setId(ID_BASELINE + entry.id);
			// Shows a spinner in place of the count until loadAlertCount clears loading.
			if (entry.loading) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.alertCount.setVisibility(View.GONE);	
			} else {
				holder.progress.setVisibility(View.GONE);
				holder.alertCount.setVisibility(View.VISIBLE);
			}

			return v;
		}

		public final int getCount() {

			return store.alertsList.size();		
		}

		public final Object getItem(int position) {
			return store.alertsList.get(position);
		}

		public final long getItemId(int position) {
			// The position is used as the id.
			return position;
		}

	}

	/**
	 * Fetches the count for a single alert entry.
	 */
	private class AlertCountTask extends AsyncDataSetRequest {

		TMSAlertEntry entry;

		public AlertCountTask(Activity activity, TMSAlertEntry entry, String webMethod) {
			super(activity, webMethod);
			this.entry = entry;
		}

		@Override
		protected void onPreExecute() {
			// Don't have a dialog for this request
		}

		@Override
		protected void onPostExecute(DataSet ds) {
			loadAlertCount(entry, ds);
		}
		
		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * AsyncTask class to get the list of alerts from the web. Called in getAlertsMenu() above.
	 */
	private class TMSAlertsTask extends AsyncDataSetRequest {

		public TMSAlertsTask(Activity activity) {
			super(activity, "GetAllowedAlertsForUser");
		}
		
		@Override
		protected void onPreExecute() {
			Log.d(LOG_TAG, "onPreExecute");
			// A blocking dialog is used only for the menu request, not for the count requests.
			showDialog(1000);
		}
		
		@Override
		protected void onCancelled() {
			removeDialog(1000);
		}
		
		@Override
		protected void onPostExecute(DataSet ds) {
			Log.d(LOG_TAG, "onPostExecute");
			removeDialog(1000);
			if (ds != null) {
				
				try {
					if (ds.getTables().size() == 0) { // Worked but gave no data
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				// Stored before parsing so the retained store carries the raw data.
				store.ds = ds;
				TMSAlerts.this.loadAvailableAlerts(true);
			}
		}
	}
}
