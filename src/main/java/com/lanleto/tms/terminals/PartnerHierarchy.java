/*
 * Loads the partner hierarchy for the partner ID held in Global and shows it as a two-line list. A
 * header shows the partner name taken from the launching intent. onCreate starts a Task. The Task
 * shows dialog 1000 while it runs, calls the "GetPartnerHierarchy" request, and then either fills
 * the list or shows a toast and finishes the activity. That happens when there is no DataSet, when
 * the first table cannot be read, or when it has no rows.
 */
package com.lanleto.tms.terminals;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PartnerHierarchy extends TMSListActivity {
	private View header;
	private Global global;
	private String partnerName;
	private ListAdapter adapterPartners;
	
	private Task mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global)getApplication();
		currentClass = global.setCurrentClass(PartnerHierarchy.class);
		
		partnerName = getIntent().getExtras().getString("PartnerName");
		
		adapterPartners = null;
		header = getLayoutInflater().inflate(R.layout.partner_hiearchy_header, null);
			
		if (adapterPartners == null) { 
			executeTask();
		}
		else {
			setContentView(R.layout.basic_menu);
			setListAdapter(adapterPartners);
		}
	}
	
	private void executeTask() {
		Map<String, String> m = new HashMap<String, String>();
		// The request is keyed by the partner ID stored in Global, not by the "PartnerName" extra,
		// which is only used for the header text.
		m.put("partnerID", Integer.toString(global.getPartnerID()));
		
		mTask = new Task();
		
		mTask.execute(m);
	}
	
	private class Task extends AsyncDataSetRequest {
		public Task() {
			super(PartnerHierarchy.this, "GetPartnerHierarchy");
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
		protected void onPostExecute(DataSet dataSet) {
			// The dialog is removed before any branch, so every outcome closes the progress
			// dialog.
			removeDialog(1000);
			
			setContentView(R.layout.basic_menu);
			
			if (dataSet == null) {
				Toast.makeText(getApplicationContext(), "No data to display", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			ArrayList<DataRow> rows;
			
			try {
				DataTable table = dataSet.getTable(0);
				rows = table.getRows();
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), "No data to display", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				finish();
				return;
			}
			
			if (rows.size() == 0) {
				Toast.makeText(getApplicationContext(), "No data to display", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
				
			// SimpleAdapter reads each DataRow as a map: BusinessName fills text1 and PartnerID
			// fills text2 of list_item.
			adapterPartners = new SimpleAdapter(PartnerHierarchy.this, 
					rows, 
					R.layout.list_item, 
					new String[] {"BusinessName", "PartnerID"}, 
					new int[] {android.R.id.text1, android.R.id.text2});
			// The header is attached before the adapter is set, which older ListView versions
			// require for header views.
			getListView().addHeaderView(header);
			setListAdapter(adapterPartners);
			
			// The header's TextView is found through the activity because the header is now part
			// of the list in the content view.
			TextView txtPName = (TextView)findViewById(R.id.terminal_partner_name_header);
			txtPName.setText(partnerName);
		}
	}
}
