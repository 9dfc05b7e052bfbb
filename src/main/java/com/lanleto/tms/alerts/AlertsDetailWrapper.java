/*
 * Base list screen for paged alert reports: a subclass supplies a web method name, two layouts and
 * buildArrayList, which turns a DataSet into display items. onCreate reads the page size from
 * preferences, then either reuses a retained CurrentData or starts AlertDetailsTask for page 1,
 * whose result is wrapped in an AlertDetailsAdapter. When the list reaches its end, the adapter's
 * cacheInBackground makes a SOAP call for the next page and appendCachedData adds those rows.
 * CurrentData holds the list, page counter and append flag, and it is returned across
 * configuration changes so the loaded pages survive.
 */
package com.lanleto.tms.alerts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.alerts.disputes.PendingDisputeDetail;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.EndlessAdapter;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataSetResponse;
import com.lanleto.tms.data.DataSetResult;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.security.ReLogin;
import com.lanleto.tms.terminals.TerminalOverview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public abstract class AlertsDetailWrapper extends TMSListActivity {

	/**
	 * Shared by the first-page task, the adapter and configuration retention; the adapter
	 * constructor writes into it, so it must exist before any adapter is built.
	 */
	protected CurrentData currentData;
	private Global global;
	private AlertDetailsTask mTask;
	public int favoritesClassId;
	private int contentViewId;
	private int rowResourceId;
	private String methodName;
	/**
	 * Static, so every alert screen shares it; it is both the requested page size and the
	 * threshold for deciding whether more pages exist.
	 */
	private static int resultSize;

	public AlertsDetailWrapper(String webMethod, int contentViewId, int rowResourceId) {
		this.methodName = webMethod;
        this.contentViewId = contentViewId;
		this.rowResourceId = rowResourceId;
	}

	/**
	 * Trims, then left-pads with padWith up to size, or keeps only the last size characters:
	 * ("42", 5, '0') gives "00042", ("123456", 4, ' ') gives "3456", and null gives size pad
	 * characters.
	 */
	public static String justifyRight(String source, final int size, char padWith) {
		String local = source != null ? source.trim() : "";
		int sourceLen = local.length();
		int padSize = size - sourceLen;
		if (padSize < 0) {
			return local.subSequence(sourceLen - size, sourceLen).toString();
		} else {
			StringBuilder paddedResultStringBuilder = new StringBuilder();
			while (padSize-- > 0) {
				paddedResultStringBuilder.append(padWith);
			}
			paddedResultStringBuilder.append(local);
			return paddedResultStringBuilder.toString();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = (Global) this.getApplication();
		currentClass = global.setCurrentClass(AlertsDetailWrapper.class);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Fall back to 25 results if the preference can't be parsed
		try {
			resultSize = Integer.parseInt(preferences.getString("pref_results_load", "25"));
		} catch (Exception ex) {
			resultSize = 25;
		}

		FavManager = new TMSFavoritesManager(this);

		// Check to see if we have anything retained that we should restore
		Object retained = getLastNonConfigurationInstance();
		// Restores only when the retained data actually holds a list; its page counter carries
		// over, so later appends continue from the page already reached.
		if (retained == null || ((CurrentData) retained).getArrayAdapter() == null) {
			getInitialDataSet();
		} else {
			currentData = (CurrentData) retained;
			setContentView(contentViewId);
			setListAdapter(new AlertDetailsAdapter(currentData.getArrayAdapter()));
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Layout decides the target: the disputes layout opens PendingDisputeDetail and passes
		// rawData through the global holder, and any other layout opens TerminalOverview with the
		// item id as TerminalId.
		TMSAlertListData data = (TMSAlertListData) l.getAdapter().getItem(position);
		
		if (contentViewId != R.layout.pending_disputes) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClass(this, TerminalOverview.class);
			i.putExtra("TerminalId", data.id);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClass(this, PendingDisputeDetail.class);
			i.putExtra("TerminalId", data.id);
			global.setObjectHolder(data.rawData);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	/**
	 * Starts over with a fresh CurrentData (page 1, appending allowed) and asks for page 1 without
	 * the cache, while later pages ask with getDataFromCache true; called from onCreate, from
	 * onResume after a cancel, and from refresh.
	 */
	private void getInitialDataSet() {
		currentData = new CurrentData();
		Map<String, Object> methodParams = new HashMap<String, Object>();
		methodParams.put("pageNumber", 1);
		methodParams.put("numOfResults", resultSize);
		methodParams.put("getDataFromCache", false);
		mTask = new AlertDetailsTask();
		// Kept in mTask so onPause can cancel it.
		mTask.execute(methodParams);
	}

	/**
	 * Each subclass shown reads only the first table and returns an empty list for a null set or a
	 * set with no tables.
	 */
	protected abstract ArrayList<TMSAlertListData> buildArrayList(DataSet ds);

	/**
	 * First-page request, run through AsyncDataSetRequest with this activity and the method name;
	 * dialog 1000 is shown while it runs.
	 */
	private class AlertDetailsTask extends AsyncDataSetRequest {

		public AlertDetailsTask() {
			super(AlertsDetailWrapper.this, methodName);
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
			// Dialog removal and the layout swap come before the null check, so a failed request
			// still shows the layout, with no adapter.
			removeDialog(1000);
			setContentView(contentViewId);
			if (result == null) return;
			ArrayList<TMSAlertListData> detailList = buildArrayList(result);
			setListAdapter(new AlertDetailsAdapter(detailList));
		}
	}

	/**
	 * Retained state: the item list for all loaded pages, the last requested page, and whether
	 * more pages may follow.
	 */
	protected class CurrentData {

		ArrayList<TMSAlertListData> currentList;
		int currentPage = 1;
		boolean canAppend = true;

		public int getCurrentPage() {
			return currentPage;
		}

		public int getNextPage() {
			// Increments before returning, so from page 1 successive calls give 2, 3 and so on;
			// each call advances the counter, so it is called once per page request.
			return ++currentPage;
		}

		public void setArrayList(ArrayList<TMSAlertListData> al) {
			currentList = al;
		}

		public ArrayList<TMSAlertListData> getArrayAdapter() {
			return currentList;
		}

		public void setCanAppend(boolean canAppend) {
			this.canAppend = canAppend;
		}

		public boolean getCanAppend() {
			return canAppend;
		}
	}

	/**
	 * Wraps an ArrayAdapter over the items with an extra trailing row that shows a throbber and
	 * triggers loading of the next page.
	 */
	public class AlertDetailsAdapter extends EndlessAdapter {
		private DataSet result;

		AlertDetailsAdapter(ArrayList<TMSAlertListData> list) {
			super(new ArrayAdapter<TMSAlertListData>(AlertsDetailWrapper.this,
					rowResourceId, android.R.id.text1, list));
			// Stores the list in currentData so onRetainNonConfigurationInstance can hand it back
			// after a configuration change.
			currentData.setArrayList(list);
			// A first page shorter than the page size means nothing follows: with 25 per page, 18
			// items turn appending off and no throbber row appears, while exactly 25 leave it on
			// and let the next fetch decide.
			if (list.size() < resultSize) {
				currentData.setCanAppend(false);
				keepOnAppending.set(false);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position just past the wrapped items is the throbber row; pendingView stays set
			// while a load is outstanding, so only one AppendTask starts at a time.
			if (position == superGetCount() && keepOnAppending.get()) {
				if (pendingView == null) {
					pendingView = getPendingView(parent);
					pendingPosition = position;
                    AppendTask appendTask = new AppendTask();
					appendTask.execute();
				}

				return (pendingView);
			} else {
				ViewHolder holder = null;
				View row = convertView;

				// A recycled pending view has its text hidden and throbber shown, so a fresh row
				// is inflated instead of reusing it.
				if (convertView == null || pendingView != null
						&& convertView == pendingView) {
					row = getLayoutInflater().inflate(rowResourceId, null);
					holder = new ViewHolder();
					holder.text = (TextView) row
							.findViewById(android.R.id.text1);
					row.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				try {
					// Covers a recycled row that carries no ViewHolder tag.
					if (holder == null) {
						holder = new ViewHolder();
						holder.text = (TextView) row
								.findViewById(android.R.id.text1);
						row.setTag(holder);
					}

					holder.text.setText(((TMSAlertListData) getItem(position))
							.getSpannable());
					return (row);
				} catch (Exception ex) {
					ex.printStackTrace();
					// If the row cannot be filled, falls back to the base adapter's view.
					return (super.getView(position, row, parent));
				}
			}
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// Pending row reuses the normal row layout, so every row layout must contain both
			// text1 and R.id.throbber.
			View row = getLayoutInflater().inflate(rowResourceId, null);
			View text = row.findViewById(android.R.id.text1);

			text.setVisibility(View.GONE);
			row.findViewById(R.id.throbber).setVisibility(View.VISIBLE);

			return (row);
		}

		@Override
		protected void rebindPendingView(int position, View row) {
			View text = row.findViewById(android.R.id.text1);

			// Turns the pending row back into a data row; it shows the item's toString, not the
			// spannable that getView uses, and the throbber is hidden in finally even if setText
			// fails.
			text.setVisibility(View.VISIBLE);

			try {
				((TextView) text).setText(getWrappedAdapter().getItem(position)
						.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				row.findViewById(R.id.throbber).setVisibility(View.GONE);
			}
		}

		@Override
		protected boolean cacheInBackground() {
			Activity c = AlertsDetailWrapper.this;
			Global global = (Global) c.getApplication();
			String sessionId = global.getSessionID();
			String url = c.getString(R.string.web_uri);
			String NAMESPACE = c.getString(R.string.web_namespace);
			String METHOD_NAME = methodName;
			String METHOD_URL = String.format("%s/%s", NAMESPACE, METHOD_NAME);
			SoapObject so = new SoapObject(NAMESPACE, METHOD_NAME);

			Element[] sessionHeader = { new Element().createElement(NAMESPACE,
					"SecuritySoapHeader") };
			Element sessionIdElement = new Element().createElement(NAMESPACE,
					"SessionID");
			sessionIdElement.addChild(Node.TEXT, sessionId);
			sessionHeader[0].addChild(Node.ELEMENT, sessionIdElement);

			Map<String, Object> methodParams = new HashMap<String, Object>();
			// getNextPage advances the shared counter here, before the call is made.
			methodParams.put("pageNumber", currentData.getNextPage());
			methodParams.put("numOfResults", resultSize);
			methodParams.put("getDataFromCache", true);

			Set<Map.Entry<String, Object>> entrySet = methodParams.entrySet();
			for (Map.Entry<String, Object> current : entrySet) {
				PropertyInfo propertyInfo = new PropertyInfo();
				propertyInfo.setName(current.getKey());
				// Every value is sent as text, such as "2", "25" and "true".
				propertyInfo.setValue(current.getValue().toString());
				so.addProperty(propertyInfo);
			}

			try {
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);

				envelope.dotNet = true;
				envelope.headerOut = sessionHeader;
				envelope.setOutputSoapObject(so);
				DataSetResponse dsResponse = new DataSetResponse();
				dsResponse.register(envelope, NAMESPACE, METHOD_NAME);

				HttpTransportSE transport = new HttpTransportSE(url);
				transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				transport.debug = true;

				transport.call(METHOD_URL, envelope);

				DataSetResult retVal = (DataSetResult) envelope.getResponse();

				result = retVal.getDataSet();

				// A null set returns false, and a set with no tables falls through to the final
				// false.
				if (result == null) return false;

				if (result.getTables().size() > 0) {
					DataTable tbl = result.getTable(0);
					currentData.setCanAppend(tbl.getRows().size() == resultSize);
					return currentData.getCanAppend();
				}
			} catch (SoapFault sf) {
				// A fault whose text mentions "Session" logs the user off, opens ReLogin and
				// finishes this screen; any other fault or exception is only printed, and the
				// method returns false.
				if (sf.faultstring.indexOf("Session") != -1) {
					global.logoff();
					Intent i = new Intent();
					i.setClass(c, ReLogin.class);
					c.startActivity(i);
					c.finish();
				} else {
					sf.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void appendCachedData() {
			@SuppressWarnings("unchecked")
			ArrayAdapter<TMSAlertListData> wrapped = (ArrayAdapter<TMSAlertListData>) getWrappedAdapter();
			ArrayList<TMSAlertListData> rows = buildArrayList(result);

			for (TMSAlertListData r : rows) {
				wrapped.add(r);
			}

			ArrayList<TMSAlertListData> newLocalList = new ArrayList<TMSAlertListData>();

			for (int i = 0; i < wrapped.getCount(); i++) {
				newLocalList.add(wrapped.getItem(i));
			}

			currentData.setArrayList(newLocalList);
		}

		class ViewHolder {
			TextView text;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass result is dropped; CurrentData is what onCreate reads back through
		// getLastNonConfigurationInstance.
		super.onRetainNonConfigurationInstance();
		return currentData;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels only the first-page task; paging loads are not touched here.
		if (mTask != null) {
			if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
				mTask.cancel(true);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A cancelled first load is restarted from page 1 with fresh state.
		if (mTask != null && mTask.isCancelled()) {
			getInitialDataSet();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Remove the search item
		menu.removeItem(com.lanleto.tms.R.id.menu_search);
		// Returning true keeps the menu shown without the search item.
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case com.lanleto.tms.R.id.menu_refresh:
			// Refresh discards loaded pages and starts again at page 1.
			getInitialDataSet();
			return true;
		case com.lanleto.tms.R.id.menu_favorite:
			// The favorite is saved under the screen title and the category set in the subclass
			// constructor.
			String className = getTitle().toString();
			FavManager.addFavorite(className, favoritesClassId);
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
}
