/*
 * Lists terminal makes for the error-code lookup and opens TerminalErrorCodes_Model for the chosen
 * make. Task fetches the makes, sorts them by name and keeps the adapter in a static field. Later
 * instances in the same process reuse that adapter without a new request. An empty or failed
 * response shows a toast and closes the screen.
 */
package com.lanleto.tms.errorcodes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TerminalErrorCodes_Make extends TMSListActivity {

	/**
	 * Static, so it outlives the activity; while it is non-null, onCreate shows it directly and
	 * makes no request.
	 */
	private static ListAdapter adapterMakes;
	private Task mTask;
	private Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		global = ((Global) getApplication());
		currentClass = global.setCurrentClass(TerminalErrorCodes_Make.class);

		// The layout is set here only when the cached adapter is reused; otherwise onPostExecute
		// sets it after loading.
		if (adapterMakes == null) {

			executeTask();

		} else {

			setContentView(R.layout.basic_menu);

			setListAdapter(adapterMakes);

		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		if (!global.isLoggedIn()) {

			getActionBarHelper().setHomeButtonState(false);

		}
	}

	private void executeTask() {

		// The makes lookup takes no parameters.
		Map<String, Object> param = new HashMap<String, Object>();

		mTask = new Task();

		mTask.execute(param);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_favorite);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		global.setCurrentClass(TerminalErrorCodes_Make.class);

		String action = intent.getAction();

		if (Intent.ACTION_SEARCH.equals(action)) {

			onSearch(intent);

		} else if (Intent.ACTION_VIEW.equals(action)) {

			// A view intent is forwarded as a new ACTION_VIEW intent with the same data.
			startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));

		}

	}

	@Override
	public void onPause() {

		super.onPause();

		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {

			mTask.cancel(true);

		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// A load cancelled in onPause is started again from scratch.
		if (mTask != null && mTask.isCancelled()) {

			executeTask();

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.ListActivity#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Reads the make id back from the second line, which the adapter filled from MakeID. A
		// non-integer value there makes Integer.valueOf throw NumberFormatException.
		TwoLineListItem tli = (TwoLineListItem) v;

		TextView tiv = tli.getText2();

		int makeID = Integer.valueOf(tiv.getText().toString());

		Intent modelsActivity = new Intent(Intent.ACTION_VIEW);
		modelsActivity.setClass(this, TerminalErrorCodes_Model.class);
		modelsActivity.putExtra("makeName", tli.getText1().getText().toString());
		modelsActivity.putExtra("makeID", makeID);

		startActivity(modelsActivity);

	}

	private void onSearch(Intent intent) {

	}

	private class Task extends AsyncDataSetRequest {

		public Task() {

			super(TerminalErrorCodes_Make.this,
					"GetTerminalMakesForErrorCodeLookup");

		}

		@Override
		protected void onPreExecute() {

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

			// The layout is set before the checks, so the list view exists when the adapter is
			// attached.
			setContentView(R.layout.basic_menu);

			if (result == null) {

				Toast.makeText(getApplicationContext(), "No data to display",
						Toast.LENGTH_LONG).show();
				finish();
				return;

			}

			ArrayList<DataRow> collection;

			try {

				// Any failure reading the first table is handled the same way as having no data.
				collection = result.getTable(0).getRows();

			} catch (Exception e) {

				Toast.makeText(getApplicationContext(), "No data to display",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				finish();
				return;

			}

			if (collection.size() == 0) {

				Toast.makeText(getApplicationContext(), "No data to display",
						Toast.LENGTH_LONG).show();
				finish();
				return;

			}

			// Sort Array

			Collections.sort(collection, new Comparator<DataRow>() {
				@Override
				public int compare(DataRow o1, DataRow o2) {

					// Orders case-insensitively by MakeName, so "abc" sorts before "Def".
					return o1.getValue("MakeName")
							.compareToIgnoreCase(o2
									.getValue("MakeName"));

				}
			});

			// Maps MakeName to text1 and MakeID to text2 of list_item; onListItemClick relies on
			// text2 holding the id.
			adapterMakes = new SimpleAdapter(TerminalErrorCodes_Make.this,
					collection, R.layout.list_item, new String[] { "MakeName", "MakeID" },
					new int[] { android.R.id.text1, android.R.id.text2 });

			setListAdapter(adapterMakes);

		}

	}
}
