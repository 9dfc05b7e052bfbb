/*
 * Lists the terminal models for one make, given by the "makeID" extra, and opens the error-code
 * screen for the model the user taps. The sorted adapter and the make ID and name are kept in
 * static fields, so a later launch for the same make reuses the list without a new request. A
 * different make clears the adapter and starts Task, which fetches the models in the background
 * behind a progress dialog, then sorts and binds them. onPause cancels a running request and
 * onResume starts it again.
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

public class TerminalErrorCodes_Model extends TMSListActivity 
{
	/**
	 * Shared by every instance of this screen, and reused only while terminalMake still equals the
	 * incoming make ID.
	 */
	private static ListAdapter adapterModels;
	/**
	 * Zero means no make is loaded; a request that returns no data resets it to zero so the next
	 * launch fetches again.
	 */
	private static int terminalMake = 0;
	private static String terminalMakeName;
	
	private Global global;
	private Task mTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalErrorCodes_Model.class);
		
		int iMake = getIntent().getIntExtra("makeID", 0);
		if (iMake == 0) 
		{
			Toast.makeText(getApplicationContext(), "No Make provided." ,Toast.LENGTH_LONG).show();
			finish();
		}
		
		//Only build the models adapter if it hasn't been built yet, or if the Make has changed since last time through.  
		if (adapterModels != null && terminalMake == iMake)
		{
			// The make name is read again from the intent on each launch, because the cached
			// adapter holds only the model rows.
			terminalMakeName = getIntent().getStringExtra("makeName");
	        this.setTitle(terminalMakeName + " " + this.getTitle());  
			this.setContentView(R.layout.basic_menu);
			setListAdapter(adapterModels);
		}
		else
		{
			// Stored before the request so that executeTask sends this make and a later launch can
			// compare against it.
			terminalMake = getIntent().getIntExtra("makeID", 0);
			// Cleared so that no stale list from another make can be reused if this request fails
			// or is cancelled.
			adapterModels = null;
			executeTask();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		
		if (!global.isLoggedIn())
			getActionBarHelper().setHomeButtonState(false);
	}
	
	private void executeTask()
	{
		// The server request takes a single parameter, "terminalMakeID"; assigning mTask here
		// keeps onPause and onResume tracking the latest request.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("terminalMakeID", terminalMake);
		mTask = new Task();
		mTask.execute(params);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		//Remove the search, refresh and favorite buttons since they have no functionality on this page
		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_favorite);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onNewIntent (final Intent intent)
	{
		super.onNewIntent(intent);
		
		global.setCurrentClass(TerminalErrorCodes_Model.class);
		
		// Search intents go to onSearch, which does nothing; view intents are passed on as a new
		// ACTION_VIEW activity with the same data.
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action)) 
		{
			onSearch(intent);
		} 
		else if (Intent.ACTION_VIEW.equals(action)) 
		{
			startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()));
		}
	}
	
	private void onSearch(Intent intent)
	{
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// cancel the request if it's still running
        if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
        	mTask.cancel(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// run the request again if it was cancelled
		if (mTask != null && mTask.isCancelled())
			executeTask();
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	final TwoLineListItem item = (TwoLineListItem) v;
    	// The second text line of each row holds the modelID value bound by the adapter, so it is
    	// parsed back to an int here; a non-numeric value would throw NumberFormatException.
    	final int iModelID = Integer.valueOf(item.getText2().getText().toString()).intValue();
    	
		// Hands both the make and the model to TerminalErrorCodes.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this,TerminalErrorCodes.class);
		intent.putExtra("makeName", terminalMakeName);
		intent.putExtra("makeID", terminalMake);
		intent.putExtra("modelID", iModelID);
		intent.putExtra("modelName", item.getText1().getText().toString());
		startActivity(intent);
    }
	
    private class Task extends AsyncDataSetRequest
    {

  		public Task() 
  		{
  			super(TerminalErrorCodes_Model.this,"GetTerminalModelsForErrorCodeLookup");
  		}

  		@Override
  		protected void onPreExecute()
  		{
  			// Dialog 1000 is the progress dialog; onCancelled and onPostExecute both remove it.
  			showDialog(1000);
  		}

  		@Override
  		protected void onCancelled()
  		{
  			removeDialog(1000);
  			super.onCancelled();
  		}

  		@Override
  		protected void onPostExecute(DataSet result)
  		{
  			removeDialog(1000);
  			if (result == null)
  			{
 				Toast toast = Toast.makeText(TerminalErrorCodes_Model.this, "No data to display. Try again.", Toast.LENGTH_LONG);  				
 				toast.show();  
 				// Resetting the make makes the next launch skip the cached adapter and request the
 				// list again.
 				terminalMake = 0;
 				finish();
  			}
  			else 
  			{
  				terminalMakeName = getIntent().getStringExtra("makeName");
  		        TerminalErrorCodes_Model.this.setTitle(terminalMakeName + " - " + TerminalErrorCodes_Model.this.getTitle());  
  				
  				TerminalErrorCodes_Model.this.setContentView(R.layout.basic_menu);
  				
  				//Sort the models by name and bind them to the list
  				ArrayList<DataRow> alRows = result.getTable(0).getRows();
  				// Sorts the table's own row list in place by ModelName, ignoring case, so "alpha"
  				// comes before "Beta".
  				Collections.sort(alRows, new Comparator<DataRow>() 
				{
					public int compare(DataRow e1, DataRow e2)
					{
							return e1.getValue("ModelName").compareToIgnoreCase(e2.getValue("ModelName"));
					}
				}); 
  				
  				// "ModelName" fills text1 and "modelID" fills text2, which is the layout that
  				// onListItemClick relies on when it reads the row.
  				adapterModels = new SimpleAdapter(TerminalErrorCodes_Model.this, alRows, R.layout.list_item, new String[] {"ModelName","modelID"}, new int[] {android.R.id.text1, android.R.id.text2});
  				TerminalErrorCodes_Model.this.setListAdapter(adapterModels);
  			}
  		}
  	}		
}
