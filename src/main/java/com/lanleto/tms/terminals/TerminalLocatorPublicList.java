/*
 * Lists located terminals taken from a DataSet in the application's object holder, nearest first.
 * onCreate passes that DataSet to loadData, which either finishes with a toast or has
 * buildArrayList turn the "LocatedTerminals" table into sorted items for LocatorListAdapter.
 * Tapping a row stores that item in the second holder and opens TerminalLocatorPublicEntry, which
 * reads it from there.
 */
package com.lanleto.tms.terminals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSTerminalLocatedPublicData;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TerminalLocatorPublicList extends TMSListActivity {
	private Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalLocatorPublicList.class);

		setContentView(R.layout.terminal_locator_public_list);

		// The holder must contain a DataSet or null; null leads to the no-data toast in loadData.
		loadData((DataSet) global.getObjectHolder());

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter holds the list after sorting, so the position maps to the same item the user
		// sees.
		TMSTerminalLocatedPublicData tm = (TMSTerminalLocatedPublicData) l
				.getAdapter().getItem(position);

		// Upload to the Global
		global.setObjectHolder2(tm);

		// Call the chosen terminal info
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// Setting the class makes this an explicit intent, so only TerminalLocatorPublicEntry is
		// started, whatever the action says.
		intent.setClass(this, TerminalLocatorPublicEntry.class);

		startActivity(intent);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getActionBarHelper().setHomeButtonState(false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Removes the refresh and search entries so that neither is offered on this list.
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_search);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void loadData(final DataSet data) {
		ArrayAdapter<TMSTerminalLocatedPublicData> adapter;

		// Only a null DataSet or one with no tables gives the toast. Tables without
		// "LocatedTerminals" produce an empty list instead.
		if (data == null || data.getTables().isEmpty()) {
			Toast.makeText(this, "No Terminal Locator Data available.",
					Toast.LENGTH_LONG).show();
			// The activity finishes before any adapter is set.
			finish();
		} else {
			final ArrayList<TMSTerminalLocatedPublicData> items = buildArrayList(data);

			// Each row uses terminal_locator_public_row, and its text goes into
			// android.R.id.text1.
			adapter = new LocatorListAdapter(this,
					R.layout.terminal_locator_public_row,
					android.R.id.text1, items);
			setListAdapter(adapter);
		}
	}

	protected ArrayList<TMSTerminalLocatedPublicData> buildArrayList(
			final DataSet data) {
		// find list of located terminals here
		ArrayList<TMSTerminalLocatedPublicData> items = new ArrayList<TMSTerminalLocatedPublicData>();
		DataTable terminalTable = null;
		TMSTerminalLocatedPublicData tm = null;

		// The loop does not break, so if two tables share the name the last one is used.
		for (DataTable d : data.getTables()) {
			if (d.getTableName().equals("LocatedTerminals")) {
				terminalTable = d;
			}
		}
		if (terminalTable != null) {

			for (DataRow row : terminalTable.getRows()) {
				// A row with a missing column fails on trim(), and a fee or distance that is not a
				// number fails parseDouble. Either way that row alone is skipped and the rest are
				// still loaded.
				try {

					tm = new TMSTerminalLocatedPublicData();
					tm.terminalID = row.get("terminalID");
					tm.terminalLocation = row.get("locationName").trim();
					tm.addressLine1 = row.get("AddressLine1").trim();
					tm.city = row.get("City").trim();
					tm.stateCode = row.get("StateCode").trim();
					tm.postalCode = row.get("PostalCode").trim();
					tm.surcharge = Double.parseDouble(row.get("SurchargeFee")
							.trim());
					tm.distance = Double.parseDouble((row.get("Distance")
							.trim()));

					items.add(tm);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Sorts by distance, smallest first. For example, 3.2, 0.5 and 1.0 become 0.5, 1.0 and
			// 3.2. Collections.sort is stable, so equal distances keep their table order, and
			// Double.compare puts NaN last.
			Collections.sort(items,
					new Comparator<TMSTerminalLocatedPublicData>() {

						@Override
						public int compare(TMSTerminalLocatedPublicData object1,
								TMSTerminalLocatedPublicData object2) {
							return Double.compare(object1.distance,
									object2.distance);
						}
					});
		}

		return items;

	}
	
	private class LocatorListAdapter extends
			ArrayAdapter<TMSTerminalLocatedPublicData> {
		/**
		 * Kept so that getView can inflate the row layout itself.
		 */
		int resource;

		public LocatorListAdapter(final Context context,
				final int resource, final int textViewResourceId,
				final List<TMSTerminalLocatedPublicData> objects) {
			super(context, resource, textViewResourceId, objects);
			this.resource = resource;
		}

		/**
		 * Caches the row's TextView on the recycled view so findViewById runs only when a row is
		 * first inflated.
		 */
		class ViewHolder {
			TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				final LayoutInflater inflater = getLayoutInflater();
				// Inflated with no parent, so the row layout's own layout parameters are not
				// applied against the ListView.
				convertView = inflater.inflate(resource, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TMSTerminalLocatedPublicData tm = getItem(position);

			// The row's text comes entirely from the item's getSpannable(); the toString-based
			// text that ArrayAdapter would use is never shown.
			holder.text.setText(tm.getSpannable());

			return convertView;
		}
	}


}
