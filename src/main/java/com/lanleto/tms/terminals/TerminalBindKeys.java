/*
 * Screen for binding a new pair of numeric master-key serials to one terminal. onCreate takes the
 * terminal state from the retained store or a new one, then handleIntent fills it from the
 * intent's data URI or extras, or opens search when no terminal id is known. Once a terminal id is
 * known, handleIntent builds the layout and starts the master-key fetch, whose result sets the
 * device type. Save checks that device type and the two serials, then runs the bind request.
 * parseResult then either returns a result to the caller or opens the master key list, depending
 * on how the screen was opened.
 */
package com.lanleto.tms.terminals;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.util.Request;

import java.util.HashMap;
import java.util.Map;

public class TerminalBindKeys extends TMSActivity  implements View.OnClickListener{
	
	/**
	 * Holds all terminal state for the screen; it is handed back from
	 * onRetainNonConfigurationInstance so it survives a configuration change.
	 */
	private TerminalDataStore store;
	private SearchManager sm;
	private Global global;
	/**
	 * Kept so onPause can cancel a running bind request.
	 */
	private TerminalTask mTask;
	private TerminalMasterKeysTask mMasterKeysTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	global = ((Global)getApplication());
		currentClass = global.setCurrentClass(TerminalBindKeys.class);
		sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// Cancelling search only closes the screen when no terminal has been loaded yet; see
		// processSearchCancel.
		sm.setOnCancelListener(new SearchManager.OnCancelListener(){
			@Override
			public void onCancel() {
				processSearchCancel();				
			}
		});
    	
		// Both branches call handleIntent; with a retained store the terminal id is already set,
		// so the extras are not read again and only the layout and fetch are redone.
		Object o = getLastNonConfigurationInstance();
		if (o == null) {
			this.store = new TerminalDataStore();
			handleIntent(getIntent());
		} else {
			this.store = (TerminalDataStore)o;
			handleIntent(getIntent());
		}		
	}	
	
	/**
	 * If a terminal was already shown, cancelling search leaves the screen open; an exception
	 * while checking also ends it with RESULT_CANCELED.
	 */
	protected void processSearchCancel() {
		try
		{
			if (store.terminalID == null || store.terminalID.length() == 0)	{
				this.setResult(RESULT_CANCELED);
				finish();
			}
		}
		catch (Exception e)
		{
			this.setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();
		return store;
	}

	/**
	 * keyPart1 and keyPart2 prefill the serial fields, the current fields show the existing
	 * binding, and fromMasterKeys picks the result path in parseResult.
	 */
	private class TerminalDataStore	{
		protected String terminalID;
		protected String terminalLocation =  "";
		protected String institution;
		protected String deviceTypeID;
		protected DataSet terminalStats;
		protected String keyPart1 = null;
		protected String keyPart2 = null;
		protected String currentSerial1;
		protected String currentSerial2;
		protected String currentCheckDigit;
		protected String currentBoundDate;
		protected boolean fromMasterKeys;

		public void setTerminal(final DataSet ds) {
			terminalStats = ds;
		}

		public DataSet getTerminal() {
			return terminalStats;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String action = intent.getAction();
	    // A search action reopens search, while a view action is handled like the first intent,
	    // which still re-reads the data URI.
	    if (Intent.ACTION_SEARCH.equals(action)) {
	    	onSearchRequested();
	    } else if (Intent.ACTION_VIEW.equals(action)) {
	    	handleIntent(intent);
	    }
	}		
	
	@Override
    public void onPause() {
        super.onPause();
		// Cancelling triggers TerminalTask.onCancelled, which removes its progress dialog.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
    }	

	@Override
	public void onClick(View v) {	
		switch (v.getId()) {
		case R.id.bind_keys_cancel:
			finish();
			break;
		case R.id.bind_keys_save:
			
			
			// deviceTypeID comes from loadTerminalData, so until the master-key fetch returns it
			// is null and this check lets the save go on.
			if (store.deviceTypeID != null && store.deviceTypeID.equals("2")) {
				new AlertDialog.Builder(this)
		        .setTitle("POS Terminal")
		        .setMessage("Key binding disabled for POS defined terminals")
		        .setCancelable(false)
		        .setIcon(R.drawable.alert_dialog_icon)
		        .setPositiveButton("Ok", null)
		        .create().show();
		        break;
			}
			
			int serial1;
			int serial2;
			
			final EditText text1 = (EditText)findViewById(R.id.serial_1);
    		final EditText text2 = (EditText)findViewById(R.id.serial_2);
			// parseInt rejects text with non-digits and values beyond int range, such as
			// 3000000000, and both get the same "invalid or empty" toast; a leading minus sign is
			// accepted.
			String keyPart1= text1.getText().toString();
			String keyPart2= text2.getText().toString();
			
			if (keyPart1 == null || keyPart1.equals("")){
	    		Toast.makeText(this, "Serial 1 is invalid or empty." , Toast.LENGTH_SHORT).show();
	        	return;
			}
			else{
				try {
					serial1 = Integer.parseInt(keyPart1);
				} catch (NumberFormatException e) {
					Toast.makeText(this, "Serial 1 is invalid or empty." , Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			if (keyPart2 == null || keyPart2.equals("")){
	    		Toast.makeText(this, "Serial 2 is invalid or empty." , Toast.LENGTH_SHORT).show();
	        	return;
			}
			else{
				try {
					serial2 = Integer.parseInt(keyPart2);
				} catch (NumberFormatException e) {
					Toast.makeText(this, "Serial 2 is invalid or empty." , Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			// Equal serials, such as 12 and 12, only show a toast and send no request.
			if (serial1 == serial2){
	    		Toast.makeText(this, "Serial 1 and 2 can not be the same." , Toast.LENGTH_SHORT).show();
			} else {
				bindTerminalKeys(serial1, serial2);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	private void handleIntent(Intent intent)	{
		//The terminal id and location can be supplied in the data uri when the
		//terminal is clicked in the master key list: the first 8 characters hold
		//the terminal id and the location starts at position 11
		{
			// For the last path segment "12345678 - Main St", the location is "Main St" from index
			// 11 and the id is "12345678". A 9 or 10 character segment gives an empty location
			// through Math.min. A segment of 8 characters or fewer becomes the whole id and leaves
			// institution unset.
			Uri uri = intent.getData();
			if (uri != null)
			{
				store.terminalID = uri.getLastPathSegment();
				if(store.terminalID.length() > 8)
				{
					store.terminalLocation = store.terminalID.substring(Math.min(11, store.terminalID.length()),
							                                    store.terminalID.length());
					store.terminalID = store.terminalID.substring(0,8).trim();
					store.institution = "0";
					store.fromMasterKeys = false;											
				}
			}
		}
		try	{
			// Extras are read only when the URI gave no terminal id.
			if (store.terminalID == null || store.terminalID.length() == 0)	{		
				store.terminalID = intent.getStringExtra("TerminalId");
				store.institution = intent.getStringExtra("Institution");
				store.terminalLocation = intent.getStringExtra("Location");
				store.fromMasterKeys = intent.getBooleanExtra("FromMasterKeys", false);

				String tempString = intent.getStringExtra("KeyPart1");
				// A key part is kept only if it is non-empty and all digits, so the serial fields
				// are never prefilled with other text.
				if (!TextUtils.isEmpty(tempString) && TextUtils.isDigitsOnly(tempString)){
					store.keyPart1 = intent.getStringExtra("KeyPart1");
				}
				tempString = intent.getStringExtra("KeyPart2");
				if (!TextUtils.isEmpty(tempString) && TextUtils.isDigitsOnly(tempString)){
					store.keyPart2 = intent.getStringExtra("KeyPart2");
				}
				store.currentSerial1 = intent.getStringExtra("serial1");
				store.currentSerial2 = intent.getStringExtra("serial2");
				store.currentCheckDigit = intent.getStringExtra("checkdigit");
				store.currentBoundDate = intent.getStringExtra("datebound");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Without a terminal id the method opens search and returns here, before any layout is
			// set, so the later steps only run with an id.
			if (store.terminalID == null  || store.terminalID.length() == 0)	{		
				onSearchRequested();
				return;
			}
		}
		if (store.terminalID == null)
			finish();
		else {
			
			setContentView(R.layout.terminal_bind_keys);

			TextView txtView = (TextView) findViewById(R.id.terminal_id);
			if (store.terminalLocation != null && store.terminalLocation.length() > 0) {
				txtView.setText(store.terminalID + " - " + store.terminalLocation);
			} else {
				txtView.setText(store.terminalID);
			}


			// Tapping the terminal label opens its overview, clearing any activities above an
			// existing instance.
			txtView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);	
					intent.setClass(TerminalBindKeys.this, TerminalOverview.class);
					intent.putExtra("TerminalId", store.terminalID);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}					
			});
			try
            {
            	if (store.keyPart1 != null){
                	final EditText text = (EditText)findViewById(R.id.serial_1);
                	text.setText(store.keyPart1);
                }

                if (store.keyPart2 != null){
                	final EditText text = (EditText)findViewById(R.id.serial_2);
                	text.setText(store.keyPart2);
                }
                try
				{
					// The current-binding block stays hidden unless a current serial 1 was passed
					// in.
					if (!TextUtils.isEmpty(store.currentSerial1))
					{
						findViewById(R.id.current_key_info_label).setVisibility(View.VISIBLE);
						findViewById(R.id.current_key_info).setVisibility(View.VISIBLE);

						TextView text = (TextView)findViewById(R.id.current_serial_1);
						text.setText(store.currentSerial1);
						text = (TextView)findViewById(R.id.current_serial_2);
						text.setText(store.currentSerial2);
						text = (TextView)findViewById(R.id.current_checksum);
						text.setText(store.currentCheckDigit);
						text = (TextView)findViewById(R.id.current_bound_date);
						text.setText(store.currentBoundDate);
					}
				}catch(Exception e)	{
					e.printStackTrace();
				}

            }
            catch(Exception e)
            {
				e.printStackTrace();
            }
			
    		// Runs each time the layout is built, including after a configuration change.
    		fetchMasterKeys();
		}
	}
			
	
	/**
	 * institution is "0" when the terminal came from the data URI, otherwise whatever the
	 * "Institution" extra held.
	 */
	private void bindTerminalKeys(int serial1, int serial2) {
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("serial1", serial1);
    	params.put("serial2", serial2);
    	params.put("institutionNumber", store.institution);
    	params.put("terminalID", store.terminalID);

		mTask = new TerminalTask();
		mTask.execute(params);
		return;
	}

	private void fetchMasterKeys() {
		Map<String, Object> params = new HashMap<String, Object>();		
    	params.put("terminalID", store.terminalID);

		mMasterKeysTask = new TerminalMasterKeysTask();
		mMasterKeysTask.execute(params);
		return;
	}

	/**
	 * Fetches master key data under progress dialog 1000; a null result shows a confirmation whose
	 * button closes the screen.
	 */
	private class TerminalMasterKeysTask extends AsyncDataSetRequest {

		public TerminalMasterKeysTask() {
			super(TerminalBindKeys.this, "GetMasterKeyData");
		}

		protected void onPreExecute()  {
			showDialog(1000);
		}

		protected void onCancelled() {
			removeDialog(1000);
			super.onCancelled();
		}

		protected void onPostExecute(DataSet ds) {
			removeDialog(1000);
			if (ds == null) {
				Request.confirmation(TerminalBindKeys.this, "No Key Information", 
						"Could not retrieve Master Key Information for this terminal. Try again.", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								finish();
							}
						});
				
			} else {
				// The result is kept in the store and scanned for the device type used by the save
				// check.
				store.setTerminal(ds);
				loadTerminalData(ds);
			}
		}
	}
	/**
	 * Sends the new serials under progress dialog 1003; a null result only shows a retry toast, so
	 * the entered serials stay on screen.
	 */
	private class TerminalTask extends AsyncDataSetRequest {

		public TerminalTask() {
			super(TerminalBindKeys.this, "BindNewMasterKey");
		}

		protected void onPreExecute()  {
			showDialog(1003);
		}

		protected void onCancelled() {
			removeDialog(1003);
			super.onCancelled();
		}

		protected void onPostExecute(DataSet ds) {
			removeDialog(1003);
			if (ds == null) {
				Toast.makeText(TerminalBindKeys.this, "Request did not complete. Try again." , Toast.LENGTH_SHORT).show();
			} else {
				parseResult(ds);
			}
		}
	}

	private void parseResult(DataSet ds) {
		// Only the first row of the first table is read.
		DataRow dr = ds.getTable(0).getRow(0);

		String status = dr.getValue("isSuccess");
		if (status != null) {
			// Boolean.parseBoolean is true only for "true" in any letter case, so every other
			// non-null value is treated as failure and shows errorMsg.
			if (Boolean.parseBoolean(status)) {
				// When opened from the master key list, the terminal id goes back to the caller as
				// the result; otherwise the master key list is started for this terminal.
				if (store.fromMasterKeys) {
					Toast.makeText(this, getString(R.string.keys_bounded), Toast.LENGTH_LONG).show();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.putExtra("TerminalId", store.terminalID); 
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Toast.makeText(this, getString(R.string.keys_bounded), Toast.LENGTH_LONG).show();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(this, TerminalMasterKeys.class);
					intent.putExtra("TerminalId", store.terminalID); 
					intent.putExtra("Location", store.terminalLocation);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
					finish();
				}

			} else {
				Toast.makeText(this, dr.getValue("errorMsg"), Toast.LENGTH_LONG).show();				
			}
		} else {
			// A reply without isSuccess is treated as done and closes the screen with RESULT_OK.
			setResult(RESULT_OK);
			finish();
		}
	}
	private void loadTerminalData(DataSet ds) {

		DataTable dt = null;

		if (ds != null) {
			// The loop does not stop at a match, so if several tables are named MasterKeyInfo the
			// last one is used.
			for (DataTable dataTable : ds.getTables()) {
				if (dataTable.getTableName().equals("MasterKeyInfo"))
					dt = dataTable;
			}
		}
		
		// With no such table, deviceTypeID keeps its previous value.
		if (dt != null) {
			DataRow dr = dt.getRow(0);
			store.deviceTypeID = dr.getValue("DeviceTypeID");
		}
	}
}
