/*
 * Android activity that edits, adds or deletes one contact of a terminal through remote requests
 * run by TerminalTask. At startup it takes the terminal ID from the intent's data URI or extras,
 * or else opens search. It then gets the contact-type and state lists from the DataSet cached in
 * the application's second object holder, or by a request, and fills the form from the contact in
 * the first holder. Save validates the form, copies it into a contact object and sends an insert
 * or update; delete asks for confirmation first. A successful request ends the activity with
 * RESULT_OK, and a DataStore keeps the terminal ID, lists and flags across configuration changes.
 */
package com.lanleto.tms.terminals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSContactData;
import com.lanleto.tms.common.TMSSpinnerData;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor for contact information.  Takes a terminal ID/info as arguments
 * and a boolean to determine if it's a new or existing contact then renders
 * the editor.
 */
public class TerminalContactUpdate extends TMSActivity {

	/**
	 * Location text that onSearchRequested hands to the search UI; it is used once and then
	 * cleared.
	 */
	private String queryString 		= ""; 
	private String queryAction;
	private Intent queryIntent;
	/**
	 * The most recently started request. onPause cancels it while it runs, and onResume checks
	 * whether it was cancelled to retry the list load.
	 */
	private TerminalTask 		mTask;
	private Global 				global;
	/**
	 * Per-screen state. onRetainNonConfigurationInstance returns it and onCreate takes it back, so
	 * it survives a rotation while the other fields are rebuilt.
	 */
	private DataStore 			store;	
	private SearchManager		sm;
	/**
	 * Set from the ownerExists extra; validateData uses it to stop a second contact from getting
	 * contact type 1.
	 */
	private boolean 			ownerExists;
	
	/**
	 * deleteContact passes this id to showDialog, and onCreateDialog builds the confirmation for
	 * it.
	 */
	static final int CONFIRM_DELETE = 1;  // Confirm delete dialog
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		global = (Global)getApplication();
		
		/* Track the current class */
		currentClass = global.setCurrentClass(TerminalContactUpdate.class);
		
		sm = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// Dismissing the search UI closes the screen as cancelled only while no terminal ID is
		// known; once one is set, the editor stays open.
		sm.setOnCancelListener(new SearchManager.OnCancelListener() {
			/**
			 * Closes the activity if no terminal has been chosen.
			 */
			public void onCancel() {
				try {
					if((store.terminalID == null) || (store.terminalID.length() == 0)) {
						setResult(RESULT_CANCELED);
						finish();
					}
			
				} catch(Exception ex) {
					// Any exception while reading the ID also ends the activity as cancelled.
					setResult(RESULT_CANCELED);
					finish();					
				}
			}
		});
			
		/** After a configuration change, restore the data retained via onRetainNonConfigurationInstance() */
		final Object savedObject = getLastNonConfigurationInstance();
		
		// The retained store is reused only if it already holds the list DataSet. Otherwise the
		// screen starts over from the intent, which also restarts a list request cut off by the
		// configuration change.
		if(savedObject == null || ((DataStore)savedObject).contactDS == null) {
			store = new DataStore();
			handleSearchQuery();
		} else {
			store = (DataStore)savedObject;
			// The restored path rebuilds the layout and title straight from the store, with no
			// intent handling or network request; a title "Edit" becomes "Edit - 12345678".
			setContentView(R.layout.contact_edit);
			
			String title = getTitle().toString();
			title += " - " + store.terminalID;
			setTitle(title);
			loadContactData();
		}
	}

	private void handleSearchQuery() {
		
		// Only ACTION_SEARCH and ACTION_VIEW are handled; with any other action no content view is
		// set.
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		
		if(Intent.ACTION_SEARCH.equals(queryAction)) {
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
			getContact(queryIntent);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// With prefilled location text, the search UI opens with that text and no app data. The
		// text is then cleared, so a later search request goes through the base class.
		if(!TextUtils.isEmpty(queryString)) {
			startSearch(queryString, false, null, false);
			queryString = "";
			return true;
		} else {
			return super.onSearchRequested();
		}
	}
	
	/**
	 * Takes the terminal ID from the last segment of the data URI, then from the terminalID extra.
	 * If neither yields one, it opens search with the QueryLocation extra and returns. The
	 * NewContact extra defaults to true, so an intent without it opens the editor for a new
	 * contact.
	 */
	private void getContact(final Intent intent) {
		
		try	{
			/*
			 * Get intent that has been assembled 
			 */
			Uri data = intent.getData();
			
			if(data != null) {
				store.terminalID = data.getLastPathSegment();
				
				// IDs longer than eight characters are cut to the first eight and trimmed, so
				// "ABCD1234 XY" becomes "ABCD1234"; shorter IDs are kept untrimmed.
				if(store.terminalID.length() > 8)
					store.terminalID = store.terminalID.substring(0,8).trim();
			}
			
			ownerExists = intent.getBooleanExtra("ownerExists", false);
			
			store.newContact = intent.getBooleanExtra("NewContact", true);
			
			if(store.terminalID == null || store.terminalID.length() == 0) {
				store.terminalID = intent.getStringExtra("terminalID");
				
				if(store.terminalID == null || store.terminalID.length() == 0) {
					/* no terminal ID given, so let the user search for the location */
					queryString = intent.getStringExtra("QueryLocation");
					
					onSearchRequested();
					return;
				}						
			}
			
			/* Load the drop list data unless it is already cached */
			if(global.getObjectHolder2() == null) {
				// The list DataSet is shared through the application object, so once it has
				// loaded, later editors skip the request. The layout is set only after the lists
				// exist, because loadContactData looks up its views.
				HashMap<String, Object> params = new HashMap<String, Object>();
				executeTask("GetDropListDataForContactEdit", params);
			} else {
				store.contactDS = (DataSet) global.getObjectHolder2();
				setContentView(R.layout.contact_edit);
				
				if(store.newContact) {
					// For a new contact the title is replaced by the new-contact string before the
					// terminal ID is appended; otherwise the current title is extended.
					setTitle(getString(R.string.terminal_contact_new));
				}
				String title = getTitle().toString();
				title += " - " + store.terminalID;
				setTitle(title);		
				loadContactData();
				
				return;
			}
			
			
		} catch(Throwable ex) {
			throw ex;
		}
	}
	
	/**
	 * Runs one named remote request. Its method name sets a state that picks the progress dialog
	 * and how the result is handled: 1 is the list load, 2 update, 3 insert, and 4 any other name,
	 * which here is only the delete request.
	 */
	private class TerminalTask extends AsyncDataSetRequest {
		private int state = 0;
		
		public TerminalTask(final String methodName) {
			super(TerminalContactUpdate.this, methodName);			
			
			if(getMethodName().equals("GetDropListDataForContactEdit"))
				state = 1;
			else if(getMethodName().equals("UpdateTerminalContact"))
				state = 2;
			else if(getMethodName().equals("InsertNewTerminalContact"))
				state = 3;
			else
				state = 4;
		}		

	
		@Override
		protected void onPreExecute() {
			// Dialog ids 1000, 1004 and 1005 have no case of their own in onCreateDialog, so the
			// base activity handles them; update and insert share 1004.
			switch(state) {
			case 1: // get drop list data
				showDialog(1000);
				break;
				
			case 2: 
				showDialog(1004);
				break;
				
			case 3:
				showDialog(1004);
				break;
				
			case 4:
				showDialog(1005);
				break;			
			}
		}	
		
		@Override
		protected void onCancelled() {
			/* Handle any cancel cleanup/dialog dismiss here */
			
			switch(state) {
			// Each state removes the same dialog it showed in onPreExecute, so a request cancelled
			// from onPause leaves no progress dialog on screen.
			case 1: 
				removeDialog(1000);
				break;
			case 2: 
				removeDialog(1004);
				break;
			case 3:
				removeDialog(1004);
				break;
			case 4:
				removeDialog(1005);
				break;
			}
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(DataSet results) {
			/* Dismiss the progress dialog of the finished request */
			switch(state) {
			case 1: 
				removeDialog(1000);
				break;
			case 2: 
				removeDialog(1004);
				break;
			case 3:
				removeDialog(1004);
				break;
			case 4:
				removeDialog(1005);
				break;
			}	
			
			// A failed list load only shows a toast and leaves the screen without its layout; the
			// layout, cache and title are set only from a non-null result.
			if(state == 1) {
				
				if(results == null) {
					//DataSet failed
					Toast.makeText(TerminalContactUpdate.this, "No data available", Toast.LENGTH_LONG).show();
					return;
				}
				
				setContentView(R.layout.contact_edit);
				store.contactDS = results;
				
				// Caching the DataSet here is what lets getContact skip the request next time.
				global.setObjectHolder2(store.contactDS);
					
				if(store.newContact)
					setTitle(getString(R.string.terminal_contact_new));
				
				String title = getTitle().toString();
				title += " - " + store.terminalID;
				setTitle(title);
				
				loadContactData();
				
			} else {
				// For saves and deletes the reply is read as one table whose first row holds
				// isSuccess and, on failure, errorMsg.
				if(results == null) {
					Toast.makeText(TerminalContactUpdate.this, 
							getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG).show();
					return;
				}
				
				//Get the data table and the only row in the data set
				DataRow resultRow = results.getTable(0).getRow(0);						
				// Boolean.parseBoolean gives true only for "true" in any letter case; a missing or
				// other value counts as failure.
				Boolean success = Boolean.parseBoolean(resultRow.get("isSuccess"));				
				
				if(success) {
					//success and logic ended here
					switch(state) {
					case 2: 
						Toast.makeText(TerminalContactUpdate.this, getString(R.string.contact_saved), Toast.LENGTH_LONG).show();
						break;
					
					case 3: 
						Toast.makeText(TerminalContactUpdate.this, getString(R.string.contact_added), Toast.LENGTH_LONG).show();
						break;
					case 4:
						Toast.makeText(TerminalContactUpdate.this, getString(R.string.contact_deleted), Toast.LENGTH_LONG).show();
						break;
					}
					
					// Only a successful save or delete ends the activity. On failure the server's
					// message is shown and the form stays open for another try.
					setResult(RESULT_OK);
					finish();
				} else {
					String error = resultRow.get("errorMsg");
					Toast.makeText(TerminalContactUpdate.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}	

	
	private void executeTask(final String methodName, HashMap<String, Object> params) {
		// Each call replaces mTask, so only the newest request can be cancelled by onPause.
		mTask = new TerminalTask(methodName);
		mTask.execute(params);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		getMenuInflater().inflate(R.menu.contact_editing, menu);
		
		// The menu is inflated first, but the returned value comes only from the action bar
		// helper, so it decides whether the menu is shown.
		result |= getActionBarHelper().onCreateOptionsMenu(menu);
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A new contact has nothing to delete, so the delete item is hidden; initOnClickHandlers
		// hides the delete button in the same case.
		if(store.newContact) {
			//if adding a new contact, hide the delete option.
			MenuItem item = menu.findItem(R.id.menu_deletecontact);
			item.setEnabled(false);
			item.setVisible(false);			
		}						
	
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_savecontact:
			// Saving from the menu follows the same path as the Save button: nothing is sent
			// unless validateData passes, and a ParseException is only printed.
			if(validateData()) {
				try {
					saveDataTask();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return true;

		case R.id.menu_cancelcontact:
			setResult(RESULT_CANCELED);
			finish();
			return true;

		case R.id.menu_deletecontact:
			deleteContact();
			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}
	
	private void saveDataTask() throws ParseException {
			
		// An edit writes into the contact object held by the application, not a new one, so the
		// held contact has the form's values before the server answers. A new contact starts from
		// a fresh object.
		final TMSContactData currentContact = store.newContact ? new TMSContactData() : (TMSContactData)global.getObjectHolder();
	
		
		EditText etInfo = (EditText)findViewById(R.id.first_name);						
		currentContact.firstName = etInfo.getText().toString();
		
		etInfo = (EditText)findViewById(R.id.last_name);				
		currentContact.lastName = etInfo.getText().toString();
		
		Spinner spinner = (Spinner)findViewById(R.id.contact_type);
		
		TMSSpinnerData contactType = (TMSSpinnerData)spinner.getSelectedItem();
		
		// The selected contact type id must be an integer string, as the ids loaded from
		// ContactTypeList are; otherwise Integer.parseInt throws.
		currentContact.contactTypeID = Integer.parseInt(contactType.id);
		currentContact.contactTypeName = contactType.text;
		
		//store.newContact is only true if we are adding a new contact
		
		etInfo = (EditText)findViewById(R.id.email);
		currentContact.emailAddress = etInfo.getText().toString();
		
		etInfo = (EditText)findViewById(R.id.address_line_1);
		currentContact.addressLine1 = etInfo.getText().toString();
		
		etInfo = (EditText)findViewById(R.id.address_line_2);
		currentContact.addressLine2 = etInfo.getText().toString();
		
		etInfo = (EditText)findViewById(R.id.city);
		currentContact.city = etInfo.getText().toString();
		
		try {
			spinner = (Spinner)findViewById(R.id.state);
			
			// The "Select a State" placeholder, an empty selection and any error while reading the
			// spinner all give an empty state code.
			if(spinner.getSelectedItem() != null)
				currentContact.stateCode = ((TMSSpinnerData)spinner.getSelectedItem()).id;
			else
				currentContact.stateCode = "";
		} catch(Exception e) {
			currentContact.stateCode = "";	
		}

		etInfo = (EditText)findViewById(R.id.zipcode);
		currentContact.postalCode = etInfo.getText().toString();
		
		etInfo = (EditText)findViewById(R.id.phone);
		currentContact.phone = etInfo.getText().toString();			

		/*
		 * Save the entire object										 	 
		 */		
		global.setObjectHolder(currentContact);

		// The contact with its new values was put back in the first holder before the request, so
		// loadContactData and doDeleteContact read this same object.
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		/* Update or new Contact takes the same params*/ 
		if(store.newContact == false) {			
			// Only an update sends contactID. An existing partnerID is kept unless it is 0, in
			// which case the partner ID from Global is used; a new contact always takes the Global
			// one.
			params.put("contactID", currentContact.contactID);			
			if(currentContact.partnerID == 0)
				currentContact.partnerID = global.getPartnerID();
		} else {
			currentContact.partnerID = global.getPartnerID();
		}
				
		params.put("contactTypeID", currentContact.contactTypeID);
		params.put("partnerID", currentContact.partnerID);
		// The terminal ID comes from the store, not from the contact object.
		params.put("terminalID", store.terminalID);
		params.put("firstName", currentContact.firstName);
		params.put("lastName", currentContact.lastName);
		params.put("phoneNumber", currentContact.phone);
		params.put("email", currentContact.emailAddress);
		params.put("addressLine1", currentContact.addressLine1);
		params.put("addressLine2", currentContact.addressLine2);
		params.put("city", currentContact.city);
		params.put("stateCode", currentContact.stateCode);
		params.put("postalCode", currentContact.postalCode);
		
		/* Invoke the insert or update request */
		executeTask(store.newContact ? "InsertNewTerminalContact" : "UpdateTerminalContact", params);				
	}
	
	private void deleteContact() {
		// This only asks for confirmation; the request is sent from the dialog's positive button
		// through doDeleteContact.
		showDialog(CONFIRM_DELETE);
	}
	
	private void doDeleteContact() {
		TMSContactData currentContact = (TMSContactData)global.getObjectHolder();
		
		// The held contact is checked, not the spinner, so a held contact of type 1 is never
		// deleted whatever the form shows. Only its contactID is sent.
		if(currentContact.contactTypeID == 1) {
			Toast.makeText(this, getString(R.string.error_delete_owner), Toast.LENGTH_LONG).show();			
			return;
		}
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("contactID", currentContact.contactID);
		
		executeTask("DeleteTerminalContact", params);		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		//Retain the data store so it survives a configuration change such as a rotation.
		super.onRetainNonConfigurationInstance();
		
		// Returning the store lets onCreate skip the intent and the list request after a rotation;
		// the task itself is not kept and is cancelled in onPause.
		return store;
	}
	
	@Override
	public void onPause() {
		// Cancelling a running task leads to onCancelled, which removes its progress dialog.
		super.onPause();
		
		/* If you have a handle, evaluate the execution status */
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			/* Cancel it! */
			mTask.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		// Only a cancelled list load is retried, which is known by contactDS still being null; a
		// cancelled save or delete is not resent.
		super.onResume();
		/* Load the drop list data again if its request was cancelled */
		if (mTask != null && mTask.isCancelled() && store.contactDS == null) {
			getContact(getIntent());
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as the retry in onResume, see this intent. A
		// VIEW intent starts a fresh store so the previous terminal's ID and flags are not carried
		// over.
		setIntent(intent);
		
		String searchAction = intent.getAction();
	
		if (Intent.ACTION_SEARCH.equals(searchAction)) {
			onSearchRequested();
		} else if (Intent.ACTION_VIEW.equals(searchAction)) {
			store = new DataStore();
			getContact(intent);
		}	    
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null; 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		
		switch(id) {
		case CONFIRM_DELETE:
			builder.setTitle(R.string.contact_delete_message);
			builder.setCancelable(true);
			// The positive button sends the delete and the negative one only dismisses; any other
			// dialog id goes to the base class.
			builder.setPositiveButton(R.string.contact_delete_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
					doDeleteContact();
				}
			});
		
			builder.setNegativeButton(R.string.contact_delete_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AlertDialog alert = (AlertDialog)dialog;
				
					if(alert.isShowing()) {
						alert.dismiss();
					}
				}
			});	
		
			dialog = builder.create();
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	
		return dialog;
	}
	
	/**
	 * initialized records that the text fields have already been filled from the held contact
	 * once.
	 */
	private class DataStore {
		protected String terminalID;
		/**
		 * Holds the StatesList and ContactTypeList tables that feed the two spinners.
		 */
		protected DataSet contactDS;		
		/**
		 * getContact overwrites this from the NewContact extra, which defaults to true.
		 */
		protected boolean newContact = false;
		protected boolean initialized = false;
	}
	
	/**
	 * Finds the tables by name, so a missing table leaves its spinner without items. When editing,
	 * the held contact must be non-null, because its type ID and state code are read for each row.
	 */
	private void loadContactData() {
		DataTable statesTable, contactsTable;
		Spinner spinner;
		List<TMSSpinnerData> contents;
		
		TMSContactData currentContact = null;
		
		int count = 0;
		
		if(global.getObjectHolder() != null)
			currentContact = (TMSContactData)global.getObjectHolder();
		
		statesTable = contactsTable = null;
		for(DataTable t : store.contactDS.getTables()) {
			String name = t.getTableName();
			
			if(name.equals("StatesList"))
				statesTable = t;
			else if(name.equals("ContactTypeList"))
				contactsTable = t;
		}
		
		// selectID stays -1 when no row matches, leaving the first item selected; a held type ID 3
		// that matches the third row gives index 2.
		int selectID = -1;		
		if(contactsTable != null) {			
			spinner = (Spinner)findViewById(R.id.contact_type);
																
			contents = new ArrayList<TMSSpinnerData>();		
			count = 0;
										        
			for(DataRow r : contactsTable.getRows()) {						          
					String contactID = r.get("ContactTypeID");
					String contactName = r.get("ContactTypeName");
						      
					contents.add(new TMSSpinnerData(contactID, contactName));						      
						      
					//when adding don't care bout contact ID
					if(store.newContact == false) {
						if(Integer.toString(currentContact.contactTypeID).equals(contactID))
							selectID = count;
					}
					count++;
				}								        
											        
				ArrayAdapter<TMSSpinnerData> adapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, contents);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
											        
				if(selectID >= 0)
					spinner.setSelection(selectID);
		}				  
		
		
		// The state list starts with a placeholder at index 0, so counting begins at 1 and the
		// second state row gets selectID 2.
		selectID = -1;
		if(statesTable != null) {
			spinner = (Spinner)findViewById(R.id.state);
					
			contents = new ArrayList<TMSSpinnerData>();
					
			//default 'select a state' text item
			contents.add(new TMSSpinnerData("", "Select a State", ""));
			
			count = 1;
		        
			for(DataRow r : statesTable.getRows()) {
				String stateCode = r.get("StateCode").trim();
		    	String stateName = r.get("StateName").trim();
		      
		    	String stateCountryCode = r.get("countryCode").trim();
		        	        
		    	contents.add(new TMSSpinnerData(stateCode, stateName, stateCountryCode));
		        	
		    	if(store.newContact == false) {
		    		// An empty held state code matches nothing, so the placeholder stays selected.
		    		if(currentContact.stateCode.length() > 0)
		    			if(currentContact.stateCode.equals(stateCode))
		    				selectID = count;			        			
		    	}
		    	count++;
		    }		      	        		        
		        											        
		    ArrayAdapter<TMSSpinnerData> stateAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, contents);
		    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner.setAdapter(stateAdapter);
		        	
		    if(selectID >= 0)
		    	spinner.setSelection(selectID);
		}//end of add states
		
		/* populate edittext's */		
		if(!store.initialized && !store.newContact && currentContact != null) {
			// The text fields are filled only once for an existing contact, so a restored store
			// does not write the held contact over what the fields now show. Click handlers are
			// set on every call because the layout may be new.
			EditText etInfo = (EditText)findViewById(R.id.first_name);						
			etInfo.setText(currentContact.firstName);
			
			etInfo = (EditText)findViewById(R.id.last_name);				
			etInfo.setText(currentContact.lastName);
			
			etInfo = (EditText)findViewById(R.id.address_line_1);				
			etInfo.setText(currentContact.addressLine1);
			
			etInfo = (EditText)findViewById(R.id.address_line_2);				
			etInfo.setText(currentContact.addressLine2);
			
			etInfo = (EditText)findViewById(R.id.city);				
			etInfo.setText(currentContact.city);
			
			etInfo = (EditText)findViewById(R.id.zipcode);				
			etInfo.setText(currentContact.postalCode);
			
			etInfo = (EditText)findViewById(R.id.email);				
			etInfo.setText(currentContact.emailAddress);
			
			etInfo = (EditText)findViewById(R.id.phone);				
			etInfo.setText(currentContact.phone);						

			initOnClickHandlers();
			
			store.initialized = true;
		} else {			
			initOnClickHandlers();
		}						        					
	}
	
	/**
	 * Reads the contact type of the contact in the first holder, which for an edit is the contact
	 * being edited.
	 */
	private boolean isOwnerType() {
		
		if(global.getObjectHolder() != null) {
			TMSContactData contact = (TMSContactData)global.getObjectHolder();
		
			if(contact != null) {
				/* contact type 1 is the owner */
				if(contact.contactTypeID == 1)
					return true;
			}
		}	
		
		return false;
	}
	
	private void initOnClickHandlers() {
		
		// The Save button follows the same validate-then-save path as the menu item.
		Button btn = (Button)findViewById(R.id.save);
		
		btn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				if(validateData()) 
					try {
						saveDataTask();
					} catch (ParseException e) {
						e.printStackTrace();
					}
			}
		});
		
		btn = (Button)findViewById(R.id.cancel);
		
		btn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		btn = (Button)findViewById(R.id.delete);
		
		if(store.newContact) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					deleteContact();
				}
			});
		}		
	}
	
	/**
	 * Checks, in order, the first name, the last name, that a phone is given, that the phone has
	 * ten characters after cleanup, and the type-1 owner rules. It stops at the first failure with
	 * a toast.
	 */
	private boolean validateData() {
		
		EditText etInfo = (EditText)findViewById(R.id.first_name);
		
		String sError;
		String strValue = etInfo.getText().toString().trim();
		
		if(strValue.length() == 0) {
			sError = getString(R.string.error_first_name);
			Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
			return false;
		}
		
		etInfo = (EditText)findViewById(R.id.last_name);
		
		strValue = etInfo.getText().toString().trim();
		
		if(strValue.length() == 0) {
			sError = getString(R.string.error_last_name);
			Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
			return false;
		}
		
		etInfo = (EditText)findViewById(R.id.phone);
		
		String origPhone = etInfo.getText().toString().trim();
		
		if(origPhone.length() == 0) {
			sError = getString(R.string.gi_error_phone_1);
			Toast.makeText(this, sError, Toast.LENGTH_LONG).show();			
			return false;
		}

		// \W+ strips every run of characters other than letters, digits and underscore.
		// "555.123-4567" becomes "5551234567", which has ten characters and is formatted as "(555)
		// 123-4567"; "555-1234" leaves seven and is rejected.
		Pattern p = Pattern.compile("\\W+");						
		Matcher m = p.matcher(origPhone);
		origPhone = m.replaceAll("");
		
		if(origPhone.length() != 10) {
			sError = getString(R.string.gi_error_phone_2);
			Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
			return false;
		}
		origPhone = String.format("(%s) %s-%s", origPhone.substring(0, 3), origPhone.substring(3, 6), origPhone.substring(6, 10));
		
		// The formatted number is written back to the field, so saveDataTask sends this form and
		// not what was typed.
		etInfo.setText(origPhone);				
		
		Spinner spinner = (Spinner)findViewById(R.id.contact_type);
		TMSSpinnerData selected = (TMSSpinnerData)spinner.getSelectedItem();
		
		if(selected != null) {
			String contactID = selected.id;
			
			// An owner being edited must keep type 1, and any other contact may take type 1 only
			// when ownerExists is false; with no spinner selection both checks are skipped.
			if(isOwnerType()) {
				if(!contactID.equals("1")) {
					sError = getString(R.string.gi_error_owner_change_type);
					Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
					return false;
				}				
			} else {
				if(ownerExists && (contactID.equals("1"))) {
					sError = getString(R.string.gi_error_owner_add_update);
					Toast.makeText(this, sError, Toast.LENGTH_LONG).show();
					return false;
				}							
			}
		}
		
		return true;
	}
	
	/**
	 * Opens TerminalContacts for this terminal and passes on the Location extra if there is one.
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and closes the activities above
	 * it, then this activity finishes.
	 */
	private void InvokeContacts() {
		/*
		 * Get the intent that started this activity and assemble the expect params in the bundle
		 */
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
	    intent.setClass(this, TerminalContacts.class);
	    intent.putExtra("TerminalId",store.terminalID);
	    
	    String previousLocation = getIntent().getStringExtra("Location");
	    
	    if (!TextUtils.isEmpty(previousLocation)){
	    	intent.putExtra("Location", previousLocation);
	    }
	    
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      
		startActivity(intent);    
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);		
	} 
}
