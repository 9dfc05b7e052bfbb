/*
 * Shows a paged list of contacts for one terminal, loaded from a SOAP web service, and lets the
 * user open, add or favourite them. onCreate reads the page size and then either restores the
 * retained CurrentData or works out the terminal from the launching intent. executeTask then runs
 * ContactsTask for page 1, and its result is wrapped in a ContactsAdapter, whose cacheInBackground
 * and appendCachedData fetch and merge later pages. CurrentData is the shared state for the page
 * counter, loaded list, edit permission and terminal, and it survives configuration changes. An OK
 * result from the update screen reloads from page 1.
 */
package com.lanleto.tms.terminals;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSContactData;
import com.lanleto.tms.common.TMSFavoritesManager;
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
import java.util.Iterator;
import java.util.Map;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class TerminalContacts extends TMSListActivity
{
	/**
	 * Request codes for startActivityForResult; onActivityResult treats both the same way and
	 * reloads the list when the result is OK.
	 */
	private static final int CONTACT_ADD = 1;
	private static final int CONTACT_UPDATE = 2;
	
	protected CurrentData currentData;
	/**
	 * Holds the state that onRetainNonConfigurationInstance hands to the next instance after a
	 * configuration change. currentPage starts at 0, executeTask sets it to 1, and each append
	 * request advances it first.
	 */
	protected class CurrentData
	{
		int currentPage;
		ArrayList<TMSContactData> currentList;
		
		public int getCurrentPage()
		{
			return currentPage;
		}
		
		/**
		 * Increments before returning, so the first append after a fresh load asks for page 2;
		 * every call moves the counter, even if the request that uses it fails.
		 */
		public int getNextPage()
		{
			currentPage++;
			return currentPage;
		}
		
		public void setArrayList(ArrayList<TMSContactData> data)
		{
			currentList = data;
		}
		
		/**
		 * Returns the loaded contact list itself, not an adapter; onCreate treats a null list as
		 * "nothing loaded yet".
		 */
		public ArrayList<TMSContactData> getArrayAdapter()
		{
			return currentList;
		}
		
		/**
		 * Turned off once a page comes back with fewer rows than resultSize.
		 */
		boolean canAppend = true;
		public void setCanAppend(boolean append)
		{
			canAppend = append;
		}
		public boolean getCanAppend()
		{
			return canAppend;
		}
		
		/**
		 * Stays false unless the Permissions table returned by the service says editing is
		 * allowed.
		 */
		boolean canEdit = false;
		public boolean getCanEdit()
		{
			return canEdit;
		}
		public void setCanEdit(boolean canEditItems)
		{
			canEdit = canEditItems;
		}
		
		/**
		 * Empty by default; getTerminal may replace these with values from the URI or the intent
		 * extras, and the extras can be null.
		 */
		String terminalID = "";
		String terminalLocation = "";
	}
	
	/**
	 * Number of contacts requested per page, read from preferences in onCreate; it is static, so
	 * all instances share it.
	 */
	private static int resultSize;
	
    private String queryString = "";
    private String queryAction;
    private Intent queryIntent;
    private SearchManager sm;
	
	private Global global;
	private String methodName;
	private int rowResourceId;
	private int contentViewId;
	/**
	 * Passed to the update screen; buildArrayList only ever sets it to true, when a contact with
	 * contactTypeID 1 is loaded.
	 */
	private boolean ownerExists;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		global = (Global)getApplication();
		currentClass = global.setCurrentClass(TerminalContacts.class);
		
		sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		
		// If the search dialog is dismissed while no terminal is known, the screen closes with
		// RESULT_CANCELED. Any exception, such as currentData not yet being assigned, ends the
		// same way.
		sm.setOnCancelListener(new SearchManager.OnCancelListener()
		{
			@Override
			public void onCancel()
			{
				try
				{
					if (currentData.terminalID == null || currentData.terminalID.length() == 0)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}
				catch (Exception ex)
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		
		FavManager = new TMSFavoritesManager(this);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try
		{
			// The preference is stored as a string. A value that does not parse, for example
			// "abc", falls back to 25.
			resultSize = Integer.parseInt(preferences.getString("pref_results_load", "25"));
		}
		catch (Exception e)
		{
			resultSize = 25;
		}
		
		methodName = "GetTerminalContactsPaged";
		contentViewId = R.layout.contacts;
		rowResourceId = R.layout.contacts_row;
		
    	// Both global holders are cleared on entry; the item click later puts the chosen contact
    	// in the first one before opening the update screen.
    	global.setObjectHolder(null);
    	global.setObjectHolder2(null);
    	
		// After a configuration change the retained state is reused and the list is rebuilt
		// without a network call. If nothing was retained, or the first page never finished
		// loading, the terminal is resolved again from the intent.
		final Object data = getLastNonConfigurationInstance();
		if (data == null || ((CurrentData)data).getArrayAdapter() == null) 
		{
			currentData = new CurrentData();
			handleSearchQuery();
		}
		else
		{
			currentData = (CurrentData)data;
			this.setContentView(contentViewId);
			setListListener();
			this.setListAdapter(new ContactsAdapter(currentData.getArrayAdapter()));
		}
	}
	  
	/**
	 * On older platform versions, addHeaderView and addFooterView can throw once an adapter is
	 * set. The adapter is cleared first, and a failure in either call still leaves the click
	 * listener wired in the finally block.
	 */
	private void setListListener()
	{
		this.setListAdapter(null);
		ListView list = getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (position >= 0)
				{
					// The position counts the header row; getItemAtPosition goes through the
					// list's wrapping adapter, so it returns the matching contact.
					TMSContactData currentContact = (TMSContactData)parent.getItemAtPosition(position);
					if (!currentData.getCanEdit())
					{
						Toast.makeText(TerminalContacts.this, "Can not edit Contact", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (currentContact != null)
						{
							// The contact is passed through the global holder, not through intent
							// extras; only the terminal ID and the two flags travel in the intent.
							global.setObjectHolder(currentContact);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClass(TerminalContacts.this, TerminalContactUpdate.class);
							intent.putExtra("terminalID", currentData.terminalID);
							intent.putExtra("NewContact", false);
							intent.putExtra("ownerExists", ownerExists);
							startActivityForResult(intent, CONTACT_UPDATE);
						}
						else
						{
							Toast.makeText(TerminalContacts.this, "Contact object could not be located for list item " + position, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		
		// Create header view
		TextView header = (TextView)getLayoutInflater().inflate(R.layout.terminal_header, null);
		try
		{
			list.addHeaderView(header, null, false);
		}
		catch (Exception e)
		{
			// the click listener is still set below
		}
		finally
		{
			header.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(TerminalContacts.this, TerminalOverview.class);
					intent.putExtra("TerminalId", currentData.terminalID);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
		
        // For example, ID "ABCD1234" and location "Main" give the header "ABCD1234 - Main". With
        // no location the header shows only the ID, which may be null.
        if (currentData.terminalID != null && currentData.terminalLocation != null && currentData.terminalLocation.length() > 0)
        {
        	header.setText(currentData.terminalID + " - " + currentData.terminalLocation);
        }
        else
        {
        	header.setText(currentData.terminalID);
        }
		
		// Create footer view
		Button footer = (Button)getLayoutInflater().inflate(R.layout.contact_footer, null);
		try
		{
			list.addFooterView(footer, null, false);
		}
		catch (Exception e)
		{
			// the click listener is still set below
		}
		finally
		{
			footer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					newContact();
				}
			});
		}
	}
	  
	/**
	 * Returns false and shows a toast when the last loaded Permissions row did not allow editing;
	 * the menu handler returns this value as its own result.
	 */
	public boolean newContact()
	{
		if (!currentData.getCanEdit())
		{
			Toast.makeText(TerminalContacts.this, "Can not insert new contacts", Toast.LENGTH_SHORT).show();
			return false; 
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(TerminalContacts.this, TerminalContactUpdate.class);
			intent.putExtra("terminalID", currentData.terminalID);
			intent.putExtra("NewContact", true);
			intent.putExtra("ownerExists", ownerExists);
	  		// The holder is cleared so that no earlier clicked contact goes along with NewContact
	  		// set to true.
	  		global.setObjectHolder(null);
			startActivityForResult(intent, CONTACT_ADD);
			return true;
		}
	}

	/**
	 * Both request codes reload from page 1 on RESULT_OK, which replaces the whole list. Any other
	 * code goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case CONTACT_ADD:
				if (resultCode == RESULT_OK)
				{
					executeTask();
				}
				break;
			case CONTACT_UPDATE:
				if (resultCode == RESULT_OK)
				{
					executeTask();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * A search action opens the search UI and a view action resolves the terminal. Any other
	 * action leaves the screen without starting a load.
	 */
	private void handleSearchQuery()
	{
		queryIntent = getIntent();
		queryAction = queryIntent.getAction();
		
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			onSearchRequested(); 
		}
		else if (Intent.ACTION_VIEW.equals(queryAction))
		{
			getTerminal(queryIntent);
		}
	}
  
	@Override 
	public boolean onSearchRequested()
	{
		// queryString is used once to prefill the search box and then cleared, so a later search
		// request opens the default, empty search.
		if (!TextUtils.isEmpty(queryString))
		{ 
			startSearch(queryString, false, null, false);
			queryString = "";
			return true; 
		}
		return super.onSearchRequested(); 
	} 
  
	/**
	 * Sources are tried in order: the URI's last path segment, then the TerminalId and Location
	 * extras. If none gives a terminal, a search prefilled with the QueryLocation extra is opened.
	 */
	private void getTerminal(final Intent queryIntent)
	{
		Uri data = queryIntent.getData();
		if (data != null)
		{
			currentData.terminalID = data.getLastPathSegment();
			
			// Set currentData.terminalID and reformat if needed
			if (currentData.terminalID.length() > 8)
			{
				currentData.terminalLocation = currentData.terminalID.substring(Math.min(11, currentData.terminalID.length()), currentData.terminalID.length());
				currentData.terminalID = currentData.terminalID.substring(0, 8).trim();
			}
			else
			{
				currentData.terminalLocation = "";
			}
		}
		
		if (currentData.terminalID == null || currentData.terminalID.length() == 0)
		{
			try
			{
				currentData.terminalID = queryIntent.getStringExtra("TerminalId");
				currentData.terminalLocation = queryIntent.getStringExtra("Location");
			}
			catch (Throwable e)
			{
				// The error is rethrown only if a terminal ID was already obtained. Otherwise the
				// screen falls back to the search.
				if (currentData.terminalID != null && currentData.terminalID.length() != 0)
				{
					throw e;
				}
				// No terminal known, fall back to a search
				queryString = queryIntent.getStringExtra("QueryLocation");
				onSearchRequested();
				return;
			}
			
			if (currentData.terminalID == null || currentData.terminalID.length() == 0)
			{
				queryString = queryIntent.getStringExtra("QueryLocation");
				onSearchRequested();
			}
			else
			{
				executeTask();
			}
		}
		else
			executeTask();
	}
	
	private ContactsTask mTask;
	
	/**
	 * Every call restarts at page 1: the assignment inside put resets currentPage. The call asks
	 * for fresh data with getDataFromCache false, while append requests pass true.
	 */
	private void executeTask()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("terminalID", currentData.terminalID);
		params.put("userID", global.getUserID());
		params.put("pageNumber", currentData.currentPage = 1);
		params.put("numOfResults", resultSize);
		params.put("getDataFromCache", false);
		
		mTask = new ContactsTask();
		mTask.execute(params);
	}
	
	/**
	 * The shared state, including the loaded list, is handed to the instance created after a
	 * configuration change.
	 */
	@Override 
	public Object onRetainNonConfigurationInstance()
	{
		super.onRetainNonConfigurationInstance();
		return currentData;
	}

	public void onPause()
	{
		super.onPause();
		// A running load is cancelled when the screen pauses, and onResume starts a new page-1
		// load if the last task was cancelled.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			mTask.cancel(true);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mTask != null && mTask.isCancelled())
		{
			executeTask();
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.contacts_list, menu);
		
		// The method's result comes only from the action bar helper; inflating the menu does not
		// affect it.
		result |= getActionBarHelper().onCreateOptionsMenu(menu);
		
		return result;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_favorite:
				// The favourite is labelled "ID - location" and stores both values as parameters
				// under lower-case keys.
				String detailText = currentData.terminalID + " - " + currentData.terminalLocation;
				HashMap<String, Object> parms = new HashMap<String, Object>();
				parms.put("terminalid", currentData.terminalID);
				parms.put("location", currentData.terminalLocation);
				FavManager.addFavorite(detailText, TMSFavoritesManager.FAVORITE_CONTACTS, parms);
				return true;
				
			case R.id.menu_newcontact:
				if (newContact())
					return true;
				else
					return false;
				
			case R.id.menu_refresh:
				executeTask();
				return true;
			
			default:
				return super.onMenuItemSelected(featureId, item);
		}
	}
	
	/**
	 * Finds the tables by name; if a name repeats, the last table wins. This also updates the
	 * shared edit permission and ownerExists, so each page parsed during append can change them.
	 */
	protected ArrayList<TMSContactData> buildArrayList(DataSet result)
	{
		ArrayList<TMSContactData> contacts = new ArrayList<TMSContactData>();
		DataTable dtTerminalContacts = null;
		DataTable dtPermissions = null;
		
		for (DataTable table: result.getTables())
		{
			if (table.getTableName().equals("TerminalContacts"))
			{
				dtTerminalContacts = table;
			}
			else if (table.getTableName().equals("Permissions"))
			{
				dtPermissions = table;
			}
		}
		
		if (dtPermissions != null)
		{
			// Boolean.parseBoolean gives true only for "true", ignoring case; any other value, or
			// null, turns editing off.
			boolean canEditContact = Boolean.parseBoolean(dtPermissions.getRow(0).get("EditTerminalContacts"));
			currentData.setCanEdit(canEditContact);
		}
		
		if (dtTerminalContacts != null)
		{
			for (DataRow row: dtTerminalContacts.getRows())
			{
				// Any row whose parsing throws, such as a non-numeric ContactID, is skipped and
				// the remaining rows are still loaded.
				try {
					TMSContactData data = new TMSContactData();
					
					data.contactID			= Integer.parseInt(row.get("ContactID"));
					data.contactTypeID		= Integer.parseInt(row.get("ContactTypeID"));
					data.contactTypeName	= row.get("ContactTypeName").trim();
					data.partnerID			= Integer.parseInt(row.get("PartnerID"));
					data.firstName			= row.get("FirstName").trim();
					data.lastName			= row.get("LastName").trim();
					data.phone				= row.get("Phone").trim();
					data.emailAddress		= row.get("EmailAddress").trim();
					data.addressLine1		= row.get("AddressLine1").trim();
					data.addressLine2		= row.get("AddressLine2").trim();
					data.city				= row.get("City").trim();
					data.stateCode			= row.get("StateCode").trim();
					data.postalCode			= row.get("PostalCode").trim();
					
					contacts.add(data);
					
					if (data.contactTypeID == 1)
					{
						ownerExists = true;
					}
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}
		
		return contacts;
	}
	
	private class ContactsTask extends AsyncDataSetRequest
	{
		public ContactsTask()
		{
			super(TerminalContacts.this, methodName);
		}
		
		@Override
		protected void onPreExecute()
		{
			// Dialog id 1000 is shown before the request and removed when it finishes or is
			// cancelled.
			showDialog(1000);
		}

		@Override
		protected void onCancelled()
		{
			removeDialog(1000);
		}
		
		@Override
		protected void onPostExecute(final DataSet result)
		{
			removeDialog(1000);
			
			// The content view and listeners are rebuilt before the null check, so a failed load
			// still resets the screen.
			setContentView(contentViewId);
			setListListener();
			
			if (result == null) return;
			
			// A new adapter replaces any list already shown, so a reload after an edit starts over
			// from the first page.
			setListAdapter(new ContactsAdapter(buildArrayList(result)));
		}
	}
	
	// ******************************************** ContactsAdapter ********************************************
	class ContactsAdapter extends EndlessAdapter
	{
		private DataSet result;
		
		ContactsAdapter(ArrayList<TMSContactData> data)
		{
			super(new ArrayAdapter<TMSContactData>(TerminalContacts.this, rowResourceId, android.R.id.text1, data));
			
			currentData.setArrayList(data);
			
			// If the first page is short, for example 10 rows with resultSize 25, the endless
			// adapter is told not to ask for more pages.
			if (data.size() < resultSize)
			{
				currentData.setCanAppend(false);
				keepOnAppending.set(false);
			}
		}
		
		/**
		 * The placeholder row at the end of the list reuses the contact row layout, with its text
		 * hidden and the throbber shown while the next page loads.
		 */
		@Override
		protected View getPendingView(ViewGroup parent)
		{
			View row = getLayoutInflater().inflate(rowResourceId, null);
			
			View textView = row.findViewById(android.R.id.text1);
			textView.setVisibility(View.GONE);
			
			View throbber = row.findViewById(R.id.throbber);
			throbber.setVisibility(View.VISIBLE);
			
			return(row);
		}
		
		/**
		 * Turns the placeholder back into a normal row for the item at childpos. The throbber is
		 * hidden in finally, so it goes away even if setting the text throws.
		 */
		@Override
		protected void rebindPendingView(int childpos, View row)
		{
			
			View textView = row.findViewById(android.R.id.text1);
			
			textView.setVisibility(View.VISIBLE);
			try
			{
				((TextView)textView).setText(getWrappedAdapter().getItem(childpos).toString());
			}
			catch (Exception e) { e.printStackTrace(); }
			finally
			{
				row.findViewById(R.id.throbber).setVisibility(View.GONE);
			}
			
		}
		
		/**
		 * Runs off the main thread. It builds the SOAP call by hand with a SecuritySoapHeader
		 * carrying the session ID, and sends every parameter as a string. It returns true only
		 * when table 0 holds exactly resultSize rows: 25 of 25 means more may follow, 24 of 25
		 * ends appending.
		 */
		@Override
		protected boolean cacheInBackground()
		{
			Activity _activity = TerminalContacts.this;
		 	
			Global global = (Global)_activity.getApplication();
			String sessionId = global.getSessionID();
	        
			String urlString = _activity.getString(R.string.web_uri);
			String NAMESPACE = _activity.getString(R.string.web_namespace);
			String METHOD_NAME = methodName;
		 	
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		 	
			Element[] header = new Element[1];
			header[0] = new Element().createElement(NAMESPACE, "SecuritySoapHeader");
			Element sId = new Element().createElement(NAMESPACE, "SessionID");
			sId.addChild(Node.TEXT, sessionId);
			header[0].addChild(Node.ELEMENT, sId);
		 	
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("terminalID", currentData.terminalID);
			params.put("userID", global.getUserID());
			// The shared page counter is advanced here, so a failed request still moves the next
			// one on by a page.
			params.put("pageNumber", currentData.getNextPage());
			params.put("numOfResults", resultSize);
			params.put("getDataFromCache", true);
			
			Iterator<Map.Entry<String,Object>> param = params.entrySet().iterator();
		
			while(param.hasNext())
			{
				PropertyInfo info = new PropertyInfo();
			 		
				Map.Entry<String,Object> entry = param.next();
			 
				info.setName(entry.getKey());
				info.setValue(entry.getValue().toString());
			 	
				request.addProperty(info);
			}
			
			// Reset before the call so that appendCachedData adds nothing if this request fails.
			result = null;
			try
			{
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.headerOut = header;
				new DataSetResponse().register(envelope, NAMESPACE, METHOD_NAME);
				envelope.setOutputSoapObject(request);
				
				HttpTransportSE androidHttpTransport = new HttpTransportSE(urlString);
				androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); // declares the charset as UTF-8
				androidHttpTransport.debug = true;
				// The SOAP action is the namespace and method name joined by a slash.
				androidHttpTransport.call(String.format("%s/%s", NAMESPACE, METHOD_NAME), envelope);
				
				// Keep the returned DataSet for appendCachedData
				DataSetResult dResult = (DataSetResult) envelope.getResponse();
				result = dResult.getDataSet();
				
				if (result == null) return false;
				if (result.getTables().size() > 0)
				{
					if(result.getTable(0).getRows().size() == resultSize)
						currentData.setCanAppend(true);
					else
						currentData.setCanAppend(false);
					
					return currentData.getCanAppend();
				}
				
			}
			catch (SoapFault e) 
			{
				// A fault whose text mentions "Session" logs the user off, opens ReLogin and
				// closes this screen. Other faults are only printed.
				if (e.faultstring.indexOf("Session") != -1)
				{
					e.printStackTrace();
					Global rGlobal = (Global)_activity.getApplication();
					rGlobal.logoff();
					
					Intent intent = new Intent();
					intent.setClass(_activity, ReLogin.class);
					_activity.startActivity(intent);
					_activity.finish();
				}
				else
				{
					e.printStackTrace();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			// No tables, a failed call or an exception all end appending.
			return false;
		}
		
		/**
		 * Adds the parsed contacts to the wrapped ArrayAdapter, then copies the adapter's full
		 * contents into a new list for CurrentData. The retained state then matches what is
		 * displayed.
		 */
		@Override
		protected void appendCachedData()
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<TMSContactData> a = (ArrayAdapter<TMSContactData>)getWrappedAdapter();
			
			if (result == null) return;
			
			for (TMSContactData d: buildArrayList(result))
			{
				a.add(d);
			}
			
			ArrayList<TMSContactData> items = new ArrayList<TMSContactData>();
			for (int i = 0; i < a.getCount(); i++)
			{
				TMSContactData data = a.getItem(i);
				items.add(data);
			}
			currentData.setArrayList(items);
		}
	}
}
