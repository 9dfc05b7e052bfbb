/*
 * Shows paged terminal error codes for one make and model, fetched from a SOAP service and
 * filtered by an optional error-code text. The first page is loaded by Task when the activity
 * starts from a view intent or when Display or Refresh is pressed. Task's result becomes a new
 * TerminalErrorCodesAdapter, whose endless-list hooks fetch later pages and append them while the
 * server keeps returning full pages. CurrentData holds the make and model, the filter, the page
 * counter and the loaded rows. It is handed back through onRetainNonConfigurationInstance, so a
 * configuration change restores the list without a new request.
 */
package com.lanleto.tms.errorcodes;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSTerminalErrorCodesData;
import com.lanleto.tms.controls.EndlessAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataSetResponse;
import com.lanleto.tms.data.DataSetResult;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.security.ReLogin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class TerminalErrorCodes extends TMSListActivity {

	/**
	 * Layout ids chosen in onCreate; rowResourceId is the row layout for both the wrapped
	 * ArrayAdapter and the pending loading row.
	 */
	private int contentViewId;
	private int rowResourceId;
	/**
	 * Service method used by both Task and cacheInBackground.
	 */
	private String methodName;
	/**
	 * Tracks only the first-page request: onPause cancels it and onResume reloads from page 1 if
	 * it was cancelled. Appends made by the adapter are not tracked here.
	 */
	private Task mTask;
	protected CurrentData currentData;

	private Global global;

	/**
	 * Page size, shared by all instances because it is static. It is set from the
	 * pref_results_load preference in each onCreate and used both as numOfResults and to decide
	 * whether another page may exist.
	 */
	private static int resultSize;

	/**
	 * Sent as the errorCode parameter; empty or null input is stored as an empty string.
	 */
	private String errorCodeFilter = "";

	private Intent queryIntent;
	private String queryAction;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = ((Global) getApplication());
		currentClass = global.setCurrentClass(TerminalErrorCodes.class);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		try {

			// A non-numeric preference value falls back to 25 in the catch below; a value of "50"
			// gives pages of 50 rows.
			resultSize = Integer.parseInt(prefs.getString("pref_results_load",
					"25"));

		} catch (Exception ex) {

			resultSize = 25;

		}

		methodName = "GetTerminalErrorCodeDetailsPaged";

		contentViewId = R.layout.terminal_error_codes;
		rowResourceId = R.layout.terminal_error_codes_row_formatted;

		// Non-null only when the activity is recreated after a configuration change, in which case
		// it is the CurrentData returned by onRetainNonConfigurationInstance.
		Object retained = getLastNonConfigurationInstance();

		// The layout must be set before setListListener and the findViewById calls below, which
		// look up views in it.
		setContentView(contentViewId);

		if (retained == null) {

			currentData = new CurrentData();

			handleSearchQuery();

		} else {

			try {

				currentData = (CurrentData) retained;
				// Rebuilds the adapter from the rows already loaded instead of requesting them
				// again. Any failure here, such as no list having been stored yet, falls back to a
				// fresh start in the catch.
				setListListener();
				TerminalErrorCodesAdapter ca = new TerminalErrorCodesAdapter(
						currentData.getArrayAdapter());
				setListAdapter(ca);

				errorCodeFilter = currentData.errorCodeFilter;
				((TextView) findViewById(R.id.make_model)).setText(currentData.makeName + "/" + currentData.modelName);

			} catch (Exception ex) {

				ex.printStackTrace();

				currentData = new CurrentData();

				handleSearchQuery();

			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (!global.isLoggedIn()) {

			getActionBarHelper().setHomeButtonState(false);

		}
	}

	/**
	 * Wires the Display button to reload from page 1 with the text currently in the filter box.
	 */
	private void setListListener() {

		Button display = (Button) findViewById(R.id.display);

		display.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// resetPage sets the counter to 0, so the getNextPage call in
				// getTerminalErrorCodes requests page 1.
				currentData.resetPage();

				getTerminalErrorCodes();

			}
		});
	}

	/**
	 * Only ACTION_VIEW starts a load, using the make and model extras read by getSetupData.
	 * ACTION_SEARCH opens the search UI instead, and any other action loads nothing.
	 */
	private void handleSearchQuery() {
		// Get the intent, verify the action and get the query
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();

		if (Intent.ACTION_SEARCH.equals(queryAction)) {

			onSearchRequested();

		} else if (Intent.ACTION_VIEW.equals(queryAction)) {

			getSetupData(queryIntent);

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Search and favorite are dropped for this screen; refresh stays and is handled in
		// onMenuItemSelected.
		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.menu_favorite);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each caller leaves currentPage at 0 first, either through a fresh CurrentData or through
	 * resetPage. This request therefore sends page 1 and leaves the counter at 1 for the adapter's
	 * next append.
	 */
	private void getTerminalErrorCodes() {

		EditText et = (EditText) findViewById(R.id.filter_by);

		errorCodeFilter = et.getText().toString();

		if (TextUtils.isEmpty(errorCodeFilter))
			errorCodeFilter = "";

		// Saved so that appends and a recreated activity use the same filter as this first page.
		currentData.errorCodeFilter = errorCodeFilter;

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("makeID", currentData.makeID);
		param.put("modelID", currentData.modelID);
		param.put("errorCode", errorCodeFilter);
		// getNextPage increments before returning, so a counter of 0 becomes 1 and page 1 is sent.
		param.put("pageNumber", currentData.getNextPage());
		param.put("numOfResults", resultSize);
		// The first page bypasses the server cache, while appends in cacheInBackground ask for
		// cached data.
		param.put("getDataFromCache", false);

		methodName = "GetTerminalErrorCodeDetailsPaged";

		mTask = new Task();

		mTask.execute(param);

	}

	/**
	 * Fills CurrentData from the view intent. Missing int extras default to 0, and missing names
	 * are null, which then appear as "null" in the make/model label.
	 */
	private void getSetupData(final Intent intent) {

		errorCodeFilter = intent.getStringExtra("requestedErrorCode");

		if (TextUtils.isEmpty(errorCodeFilter))
			errorCodeFilter = "";

		currentData.makeID = intent.getIntExtra("makeID", 0);
		currentData.modelID = intent.getIntExtra("modelID", 0);

		currentData.makeName = intent.getStringExtra("makeName");
		currentData.modelName = intent.getStringExtra("modelName");

		setListListener();

		String text = currentData.makeName + "/" + currentData.modelName;
		
		// A failure while setting the label is ignored, so the request below still runs.
		try {
			
			final TextView tv = (TextView) findViewById(R.id.make_model);
			tv.setText(text);

		} catch (Exception e) {

		}
		
		getTerminalErrorCodes();

	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		super.onRetainNonConfigurationInstance();

		return currentData; // Save current page data, adapter content and
							// such.

	}

	@Override
	public void onPause() {

		super.onPause();

		// Only a running first-page task is cancelled; its progress dialog is removed in
		// Task.onCancelled.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {

			mTask.cancel(true);

		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// isCancelled stays true after cancel, so a task stopped in onPause causes a reload from
		// page 1 here.
		if (mTask != null && mTask.isCancelled()) {

			currentData.resetPage();

			getTerminalErrorCodes();

		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_refresh:

			EditText et = (EditText) findViewById(R.id.filter_by);
			currentData.resetPage();// Sets the page value back to zero, for
									// example a new search has been made.
			et.setText("");
			getTerminalErrorCodes();

			return (true);

		default:

			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Endless list adapter over an ArrayAdapter of rows. getView starts an AppendTask at the extra
	 * row past the end, cacheInBackground fetches the next page, and appendCachedData adds it.
	 */
	class TerminalErrorCodesAdapter extends EndlessAdapter {

		/**
		 * Last page fetched by cacheInBackground; appendCachedData reads it.
		 */
		private DataSet result;

		TerminalErrorCodesAdapter(
				ArrayList<TMSTerminalErrorCodesData> arrayList) {

			super(new ArrayAdapter<TMSTerminalErrorCodesData>(
					TerminalErrorCodes.this, rowResourceId,
					android.R.id.text1, arrayList));

			// The list passed in becomes the retained rows. A first page shorter than resultSize
			// means no more pages, so appending is turned off; for example, 12 rows with
			// resultSize 25.
			currentData.setArrayList(arrayList);

			if (arrayList.size() < resultSize) {

				currentData.setCanAppend(false);
				keepOnAppending.set(false);

			}
		}

		class ViewHolder {

			TextView errorCode;
			TextView errorCodeDescription;
			TextView errorCodeSolution;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// superGetCount is the number of real rows, so this position is the extra row past the
			// end that is shown while more pages may exist.
			if (position == super.superGetCount() && keepOnAppending.get()) {

				// A non-null pendingView means a load is already under way, so a second AppendTask
				// is not started.
				if (pendingView == null) { // builds or fetches

					pendingView = getPendingView(parent);
					pendingPosition = position;

					new AppendTask().execute();

				}

				return (pendingView);

			}

			View row = convertView;
			ViewHolder holder = null;

			// A recycled view that is the pending row has the throbber layout, so a fresh row is
			// inflated instead of reusing it.
			if (row == null || pendingView != null && row == pendingView) {

				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(
						R.layout.terminal_error_codes_row_formatted, null);

				holder = new ViewHolder();
				holder.errorCode = (TextView) row.findViewById(R.id.error_code);
				holder.errorCodeDescription = (TextView) row
						.findViewById(R.id.error_code_description);
				holder.errorCodeSolution = (TextView) row
						.findViewById(R.id.error_code_solution);

				row.setTag(holder);

			} else {

				holder = (ViewHolder) row.getTag();

			}

			try {

				// Covers a recycled row whose tag was never set to a ViewHolder.
				if (holder == null) {

					holder = new ViewHolder();
					holder.errorCode = (TextView) row
							.findViewById(R.id.error_code);
					holder.errorCodeDescription = (TextView) row
							.findViewById(R.id.error_code_description);
					holder.errorCodeSolution = (TextView) row
							.findViewById(R.id.error_code_solution);

					row.setTag(holder);

				}

				holder.errorCode.setText(((TMSTerminalErrorCodesData) getItem(position)).errorCode);
				holder.errorCodeDescription
						.setText(((TMSTerminalErrorCodesData) getItem(position)).description);
				holder.errorCodeSolution
						.setText(((TMSTerminalErrorCodesData) getItem(position)).solution);

			} catch (Exception ex) {

				ex.printStackTrace();

				// If filling the row fails, the base adapter's own view for this position is
				// returned.
				return (super.getView(position, row, parent));

			}

			return (row);
		}

		/**
		 * Builds the loading row from the same row layout, with its detail hidden and the throbber
		 * shown; rebindPendingView reverses this.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(rowResourceId, null);

			row.findViewById(R.id.terminal_error_codes_detail).setVisibility(
					View.GONE);
			row.findViewById(R.id.throbber).setVisibility(View.VISIBLE);

			return (row);
		}

		/**
		 * Turns the pending row back into a normal row once data arrives. The throbber is hidden
		 * in finally even if the item cannot be read.
		 */
		@Override
		protected void rebindPendingView(int position, View view) {

			View detail = view.findViewById(R.id.terminal_error_codes_detail);

			detail.setVisibility(View.VISIBLE);

			try {

				TMSTerminalErrorCodesData c = (TMSTerminalErrorCodesData) getWrappedAdapter()
						.getItem(position);

				((TextView) detail.findViewById(R.id.error_code)).setText(c.errorCode);
				((TextView) detail.findViewById(R.id.error_code_description))
						.setText(c.description);
				((TextView) detail.findViewById(R.id.error_code_solution))
						.setText(c.solution);

			} catch (Exception ex) {

				ex.printStackTrace();

			} finally {

				view.findViewById(R.id.throbber).setVisibility(View.GONE);

			}
		}

		/**
		 * Calls the service for the next page, passing the session id in a SecuritySoapHeader.
		 * Returns whether another page may follow; every failure path returns false.
		 */
		@Override
		protected boolean cacheInBackground() {

			Activity activity = TerminalErrorCodes.this;

			String sessionID = ((Global) activity.getApplication())
					.getSessionID();

			String URL = activity.getString(R.string.web_uri);
			String Namespace = activity.getString(R.string.web_namespace);

			SoapObject request = new SoapObject(Namespace, methodName);

			Element header = new Element().createElement(Namespace,
					"SecuritySoapHeader");
			Element sessionIdElement = new Element().createElement(Namespace, "SessionID");
			sessionIdElement.addChild(Node.TEXT, sessionID);
			header.addChild(Node.ELEMENT, sessionIdElement);

			Element[] headers = new Element[1];
			headers[0] = header;

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("makeID", currentData.makeID);
			param.put("modelID", currentData.modelID);
			param.put("errorCode", errorCodeFilter);
			// Advances the shared page counter, so after the first page (counter 1) this requests
			// page 2.
			param.put("pageNumber", currentData.getNextPage());
			param.put("numOfResults", resultSize);
			param.put("getDataFromCache", true);

			for (Map.Entry<String, Object> entry : param.entrySet()) {

				PropertyInfo pi = new PropertyInfo();
				pi.setName(entry.getKey());
				// Every value is sent as a string, such as 25 as "25" and true as "true".
				pi.setValue(entry.getValue().toString());
				request.addProperty(pi);

			}

			try {

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapSerializationEnvelope.VER11);

				// dotNet tells ksoap2 to use the .NET-style encoding expected by the service.
				envelope.dotNet = true;

				envelope.headerOut = headers;
				envelope.setOutputSoapObject(request);

				DataSetResponse dsr = new DataSetResponse();
				// Registers the response type so that getResponse below can be cast to
				// DataSetResult.
				dsr.register(envelope, Namespace, methodName);

				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

				androidHttpTransport
						.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

				androidHttpTransport.debug = true;

				// The SOAP action is the namespace and the method name joined by a slash.
				String SOAP_ACTION = String.format("%s/%s", Namespace,
						methodName);

				androidHttpTransport.call(SOAP_ACTION, envelope);

				DataSetResult resultList = (DataSetResult) envelope
						.getResponse();

				result = resultList.getDataSet();

				if (result == null) {

					return (false);

				}

				if (result.getTables().size() > 0) {

					// A full page means more rows may exist: with resultSize 25, a page of 25 rows
					// keeps appending and a page of 24 stops it. Only the first table's row count
					// is checked.
					currentData
							.setCanAppend((result.getTable(0).getRows().size() == resultSize ? true
									: false));

					return (currentData.getCanAppend());

				} else {

					return (false);

				}

			} catch (SoapFault sf) {

				// A fault whose message contains "Session" ends the login. The user is logged off
				// and sent to ReLogin, and this activity finishes.
				if (sf.faultstring.indexOf("Session") != -1) {

					sf.printStackTrace();

					((Global) activity.getApplication()).logoff();

					Intent login = new Intent();
					login.setClass(activity, ReLogin.class);
					activity.startActivity(login);
					activity.finish();

				} else {

					sf.printStackTrace();

				}

			} catch (Exception ex) {

				ex.printStackTrace();

			}

			return (false);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void appendCachedData() {

			// Adds the new rows to the wrapped adapter, then copies every row into a new list for
			// CurrentData, so that a retained instance restores all pages and not just the first.
			ArrayAdapter<TMSTerminalErrorCodesData> a = (ArrayAdapter<TMSTerminalErrorCodesData>) getWrappedAdapter();

			for (TMSTerminalErrorCodesData item : buildArrayList(result)) {

				a.add(item);

			}

			ArrayList<TMSTerminalErrorCodesData> l = new ArrayList<TMSTerminalErrorCodesData>();

			for (int x = 0; x < a.getCount(); x++) {

				l.add(a.getItem(x));

			}

			currentData.setArrayList(l);

		}
	}

	/**
	 * Maps the rows of the table named ErrorDesc to TMSTerminalErrorCodesData. A null data set or
	 * a missing table yields an empty list.
	 */
	protected ArrayList<TMSTerminalErrorCodesData> buildArrayList(
			DataSet dataSet) {

		ArrayList<TMSTerminalErrorCodesData> array = new ArrayList<TMSTerminalErrorCodesData>();

		DataTable data = null;

		if (dataSet != null) {

			// The loop has no break, so if several tables share the name, the last one is used.
			for (DataTable dt : dataSet.getTables()) {

				if (dt.getTableName().equals("ErrorDesc"))
					data = dt;

			}

		}

		if (data != null) {

			for (DataRow row : data.getRows()) {

				try {

					TMSTerminalErrorCodesData dListing = new TMSTerminalErrorCodesData();
					dListing.errorCode = row.get("ErrorCode");
					// A missing description or solution becomes an empty string. Both are trimmed,
					// but the error code is not.
					dListing.description = row.get("Error") == null ? "" : row.get("Error").trim();
					dListing.solution = row.get("Solution") == null ? "" : row.get("Solution").trim();

					array.add(dListing);

				} catch (Exception ex) {

					// A row that fails to convert is skipped, and the rest are kept.
					ex.printStackTrace();

				}

			}

		}

		return (array);
	}

	/**
	 * State that survives a configuration change through onRetainNonConfigurationInstance; the
	 * activity and its adapter read and write it directly.
	 */
	protected class CurrentData {

		int makeID;
		int modelID;
		String makeName;
		String modelName;
		String errorCodeFilter;
		ArrayList<TMSTerminalErrorCodesData> currentList;
		/**
		 * Last page number requested; 0 means none yet, so the next request is page 1.
		 */
		int currentPage = 0;
		DataSet resultSet;
		boolean canEdit = false;

		/**
		 * Cleared when a page comes back shorter than resultSize.
		 */
		boolean canAppend = true;

		public int getCurrentPage() {

			return (this.currentPage);
		}

		/**
		 * Pre-increments, so each call both advances the counter and returns the page to request.
		 */
		public int getNextPage() {

			this.currentPage++;

			return (this.currentPage);
		}

		public void resetPage() {

			this.currentPage = 0;
		}

		public void setArrayList(ArrayList<TMSTerminalErrorCodesData> array) {

			this.currentList = array;

		}

		/**
		 * Returns the stored rows list, or null if none was set.
		 */
		public ArrayList<TMSTerminalErrorCodesData> getArrayAdapter() {

			return (this.currentList);

		}

		public void setCanAppend(boolean value) {

			this.canAppend = value;

		}

		public boolean getCanAppend() {

			return (canAppend);

		}

		public boolean getCanEdit() {

			return (canEdit);

		}

		public void setCanEdit(boolean value) {

			this.canEdit = value;

		}
	}

	/**
	 * Loads the first page. It shows progress dialog 1000 while it runs, then replaces the list
	 * adapter with one built from the result.
	 */
	private class Task extends AsyncDataSetRequest {

		public Task() {

			// methodName is read when the task is built, so it must be assigned before new Task().
			super(TerminalErrorCodes.this, methodName);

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

				// A null result still yields an adapter, with an empty list, because
				// buildArrayList returns an empty list for null.
				currentData.resultSet = result;

				TerminalErrorCodesAdapter ca = new TerminalErrorCodesAdapter(
						buildArrayList(result));

				setListAdapter(ca);

			} catch (Exception ex) {

				ex.printStackTrace();

				Toast.makeText(TerminalErrorCodes.this,
						"Error while retrieving data. Try again.",
						Toast.LENGTH_SHORT).show();

			}

		}

	}

}
