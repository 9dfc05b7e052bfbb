/*
 * Shows the located terminals from a DataSet kept by the application object as a list sorted
 * nearest first, and lets the user open a terminal's overview or a map. onCreate takes the DataSet
 * from Global's object holder. loadData closes the screen with a toast if the DataSet is null;
 * otherwise buildArrayList turns the rows of the "LocatedTerminals" table into data objects, and
 * the inner adapter binds them to row views. buildArrayList also sets geoDataAvailable, which
 * onMenuOpened reads to decide whether to drop the map item.
 */
package com.lanleto.tms.terminals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSTerminalLocatedPrivateData;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TerminalLocatorPrivateList extends TMSListActivity {
    /**
     * Starts false and is set true by buildArrayList once any row parses both latitude and
     * longitude; nothing sets it back to false.
     */
    private boolean geoDataAvailable;
    private Global global;
    
    public TerminalLocatorPrivateList(){
    	super();
    	geoDataAvailable=false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = (Global) getApplication();
        currentClass = global.setCurrentClass(TerminalLocatorPrivateList.class);
        setContentView(R.layout.terminal_locator_private_list);

        // The holder's object is cast straight to DataSet, and a null holder is handled inside
        // loadData.
        loadData((DataSet)global.getObjectHolder());
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retval = false;
		getMenuInflater().inflate(R.menu.locatedterminalslist, menu);
		// retval starts false, so the method returns whatever the action bar helper returns.
		retval |= getActionBarHelper().onCreateOptionsMenu(menu);
		return retval;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
		switch(item.getItemId())
		{
			case (R.id.menu_map):
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setClass(this,TerminalLocatorMapView.class);
			    startActivity(intent);
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// The map item is removed each time the menu opens if no row had usable coordinates.
		if(!geoDataAvailable){
			menu.removeItem(R.id.menu_map);
		}
		return super.onMenuOpened(featureId, menu);
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    	// Items are read from the adapter, so the position matches the sorted order on screen.
    	TMSTerminalLocatedPrivateData data = (TMSTerminalLocatedPrivateData)l.getAdapter().getItem(position);    	
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this,TerminalOverview.class);
        intent.putExtra("TerminalId", data.terminalID);
        startActivity(intent);

    }
    
    private void loadData(final DataSet data) {
        if (data == null) {
            Toast.makeText(this, "No Terminal Locator Data available.",
                    Toast.LENGTH_SHORT).show();
            // The early return after finish() keeps a null DataSet from reaching buildArrayList,
            // which would dereference it.
            this.finish();
            return;
        }

        setListAdapter(new LocatorListAdapter(this, R.layout.terminal_locator_private_row_formatted, android.R.id.text1, buildArrayList(data)));
    }
    
    protected ArrayList<TMSTerminalLocatedPrivateData> buildArrayList(final DataSet results) {
        ArrayList<TMSTerminalLocatedPrivateData> ret = new ArrayList<TMSTerminalLocatedPrivateData>();

        DataTable terminalInfo = null;
        // Other tables are ignored; if more than one is named "LocatedTerminals", the last one
        // wins.
        for (DataTable dt : results.getTables()) {
            String dtName = dt.getTableName();
            if (dtName.equals("LocatedTerminals")) {
                terminalInfo = dt;
            }
        }

        if (terminalInfo != null) {
        	for (DataRow dr : terminalInfo.getRows()) {
                // A missing or unparsable required field throws, and only that row is skipped. For
                // example, a Balance of "abc" causes a NumberFormatException, so the row is
                // dropped and the other rows are still loaded.
                try {
                    TMSTerminalLocatedPrivateData tli = new TMSTerminalLocatedPrivateData();
                    tli.terminalID = dr.get("terminalID");
                    tli.terminalLocation = dr.get("LocationName").trim();
                    tli.balance = Double.parseDouble(dr.get("Balance").trim());
                    tli.hoursInactive = Integer.parseInt(dr.get("HoursInactive").trim());
                    tli.distance = Double.parseDouble(dr.get("Distance").trim());
                    tli.alertFlags = dr.get("AlertFlags").trim();
                    tli.alertString = dr.get("AlertsString").trim();
                    // Coordinates are optional, and the row is added even if they fail to parse.
                    // If latitude parses but longitude fails, latitude keeps its parsed value but
                    // geoDataAvailable is not set by this row.
                    try{
                    	tli.latitude = Double.parseDouble(dr.get("Latitude").trim());
                    	tli.longitude = Double.parseDouble(dr.get("Longitude").trim());
                    	geoDataAvailable = true;
                    }catch(Exception e){
                    	e.printStackTrace();
                    }
                    
                    ret.add(tli);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        	
        	// Sorts in ascending order of distance. Distances of 2.5, 0.8 and 1.1 come out as 0.8,
        	// 1.1, 2.5. Double.compare gives a consistent order and places NaN after every number.
        	Collections.sort(ret, new Comparator<TMSTerminalLocatedPrivateData>() {
            	@Override
            	public int compare(TMSTerminalLocatedPrivateData object1, TMSTerminalLocatedPrivateData object2) {
            		return Double.compare(object1.distance, object2.distance);
            	}
            });
        }
        	
        // Returns an empty list when the table is missing or every row failed to parse.
        return ret;
    }
    
    private class LocatorListAdapter extends ArrayAdapter<TMSTerminalLocatedPrivateData> {

        public LocatorListAdapter(Context context, int resource, int textViewResourceId, List<TMSTerminalLocatedPrivateData> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            
            // A new row view is inflated only when there is no recycled view. Its TextViews are
            // looked up once and kept in a ViewHolder stored as the view's tag.
            if(convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.terminal_locator_private_row_formatted, null);
                
                holder = new ViewHolder();

                holder.terminalID = (TextView) convertView.findViewById(R.id.terminal_id);
                holder.locationName = (TextView) convertView.findViewById(R.id.location_name);
                holder.balance = (TextView) convertView.findViewById(R.id.balance);
                holder.hours_inactive = (TextView) convertView.findViewById(R.id.hours_inactive);
                holder.alerts = (TextView) convertView.findViewById(R.id.alerts);
                holder.distance = (TextView) convertView.findViewById(R.id.distance);
                
                convertView.setTag(holder);
            } else {
                // A recycled view reuses its tagged holder, so it must have been created by this
                // method.
                holder = (ViewHolder) convertView.getTag();
            }

            // Each field is set on every call because a recycled view still shows the previous
            // item's values.
            holder.terminalID.setText(getItem(position).terminalID);
            holder.locationName.setText(getItem(position).terminalLocation);
            holder.balance.setText(getItem(position).getBalanceFormatted());
            holder.hours_inactive.setText(getItem(position).getHoursInactiveFormatted());
            holder.alerts.setText(getItem(position).alertString);
            holder.distance.setText(getItem(position).getDistanceFormatted());

            return convertView;
        }

        /**
         * Caches the six TextViews of one row so that findViewById runs only once per inflated
         * view.
         */
        class ViewHolder {
            TextView alerts;
            TextView terminalID;
            TextView locationName;
            TextView balance;
            TextView hours_inactive;
            TextView distance;
        }

    }
}
