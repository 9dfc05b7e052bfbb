/*
 * Shows a paged list of notes for one terminal, loaded from a SOAP web service, and lets the user
 * add or edit notes when the server grants permission. onCreate either reuses state retained
 * across a configuration change or reads the terminal id from the launching intent; getTerminal
 * then calls executeTask, whose NotesTask fetches page one and hands the rows to NotesAdapter.
 * When the EndlessAdapter asks for more, NotesAdapter.cacheInBackground requests the following
 * page and appendCachedData adds it to the list. CurrentData holds the terminal id, location, page
 * counter, edit permission and loaded notes, and every load path reads and updates it. A RESULT_OK
 * from the note editor reloads the list from page one.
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
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSNoteData;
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
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class TerminalNotes extends TMSListActivity {
	/**
	 * Page size read from the "pref_results_load" preference. It is static, so it is shared by all
	 * instances, and it is also the row count that decides whether another page may exist.
	 */
	private static int resultSize;
	//integers for the intents onActivityResult
	private final static int NOTE_ADD = 1;
	/**
	 * Both request codes lead to the same reload in onActivityResult, so the list shows the saved
	 * change.
	 */
	private final static int NOTE_UPDATE = 2;
	private String methodName;
	private String queryString = "";
	private String queryAction;
	private Intent queryIntent;
	private Global global;
	/**
	 * The screen state handed back through onRetainNonConfigurationInstance, so a rotation does
	 * not refetch the notes.
	 */
	protected CurrentData currentData;
	/**
	 * The most recent page-one load; onPause cancels it if it is running and onResume starts a new
	 * one if it was cancelled.
	 */
	private NotesTask mTask;
	private int rowResourceId;
	private int contentViewId;
	private SearchManager sm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global)this.getApplication();
		currentClass = global.setCurrentClass(TerminalNotes.class);	
		sm = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
		sm.setOnCancelListener(new SearchManager.OnCancelListener(){
			@Override
			public void onCancel() {
				//if there is no id then the user is lost so just finish the class
				if(currentData.terminalID == null || currentData.terminalID.length() == 0){
					finish();
				}
			}
		});
		FavManager = new TMSFavoritesManager(this);
		
		//get preference for result size
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String size = prefs.getString("pref_results_load", "25");
		// The preference is stored as a string, so a value that does not parse, such as "abc",
		// falls back to 25.
		try{
		resultSize = Integer.parseInt(size);
		} catch(Exception e){
			resultSize = 25;
		}
		
		methodName = "GetTerminalNotesPaged";
		
		contentViewId = R.layout.notes;
		rowResourceId = R.layout.notes_row;
        
        // Clears any note left from an earlier screen so the editor never receives a stale object.
        global.setObjectHolder(null);
		//restore the retained data if we have it
        Object data = getLastNonConfigurationInstance();
        // Retained state is reused only if it already holds a list; otherwise the intent is
        // processed and the notes are fetched again.
        if (data == null || ((CurrentData) data).getArrayAdapter() == null) {      
            currentData = new CurrentData();  
            handleSearchQuery();
        } else {
            currentData = (CurrentData) data;
            //need to reformat the screen if we are retaining data
            setContentView(contentViewId);
            setListListener();
            setListAdapter(new NotesAdapter(currentData.getArrayAdapter()));
        }		
	}
	
	/**
	 * Runs after every setContentView. It detaches the adapter first because a ListView on older
	 * Android releases rejects header and footer views once an adapter is set.
	 */
	private void setListListener(){
		setListAdapter(null);
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header is added as non-selectable, and getItemAtPosition resolves positions
				// through the header-aware wrapper, so a tap yields the note shown in that row.
				if(position >= 0){
					TMSNoteData note = (TMSNoteData)parent.getItemAtPosition(position);
					//if we can't edit then you can't click on the note
					if(!currentData.getCanEdit()){						
						Toast.makeText(TerminalNotes.this, "Can not edit Note", Toast.LENGTH_SHORT).show();
						return;
					}
					if(note != null){
						//set the global object holder to the selected object.
						global.setObjectHolder(note);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setClass(TerminalNotes.this, TerminalNoteUpdate.class);
						i.putExtra("terminalID", currentData.terminalID);
						i.putExtra("newNote", false);
						startActivityForResult(i, NOTE_UPDATE);
					} else {
						Toast.makeText(TerminalNotes.this, "Note object could not be located for list item " + position, Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});
		
		//add the header to the list
		TextView topView = (TextView)getLayoutInflater().inflate(R.layout.terminal_header, null);
		
		try{
			lv.addHeaderView(topView, null, false);
		} catch(Exception e){
			//the header could not be added, ignore
		} finally{
			// Tapping the header opens TerminalOverview. FLAG_ACTIVITY_CLEAR_TOP brings an
			// existing overview on the stack to the front and closes the activities above it.
			topView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					//goto overview
			      	Intent i = new Intent(Intent.ACTION_VIEW);
			      	i.setClass(TerminalNotes.this, TerminalOverview.class);
			      	i.putExtra("TerminalId", currentData.terminalID);
			      	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			      	startActivity(i);										
				}			
			});
		}
		
		// For example, an id of "12345678" and a location of "Main St" give the header "12345678 -
		// Main St"; with no location only the id is shown.
		if(currentData.terminalID != null && currentData.terminalLocation != null && currentData.terminalLocation.length() > 0){
			topView.setText(currentData.terminalID + " - " + currentData.terminalLocation);
		}else{
			topView.setText(currentData.terminalID);
		}
		//add new note button to footer
		View footer = getLayoutInflater().inflate(R.layout.notes_blank_footer, null);

		try{
			lv.addFooterView(footer, null, false);
		} catch(Exception e){
			//the footer could not be added, ignore
		} finally{
			// The footer button and the options menu both go through newNote, so they share the
			// same permission check.
			Button newNote = (Button)findViewById(R.id.newNoteButton);
			newNote.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					newNote();										
				}			
			});
		}	
	}

	/**
	 * Returns false when the server has not granted edit rights, which lets the menu handler
	 * report the item as not handled. The holder is cleared so the editor starts with an empty
	 * note.
	 */
	public boolean newNote(){
		if(!currentData.getCanEdit()){						
			Toast.makeText(TerminalNotes.this, "Can not add new notes", Toast.LENGTH_SHORT).show();
			return false;
		}
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClass(TerminalNotes.this, TerminalNoteUpdate.class);
		i.putExtra("terminalID", currentData.terminalID);
		i.putExtra("newNote", true);
		//clear the global object holder
		global.setObjectHolder(null);
		startActivityForResult(i, NOTE_ADD);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only RESULT_OK reloads the list; a cancelled edit leaves the current list and page
		// counter unchanged.
		switch (requestCode) {
			case (NOTE_ADD):{
				if (resultCode == Activity.RESULT_OK) { 
					executeTask();
				}
		        break;
			}
			case (NOTE_UPDATE):{
				if (resultCode == Activity.RESULT_OK) { 
					executeTask();
				}
		        break;
			}
	        default:{
	          super.onActivityResult(requestCode, resultCode, data);
	        }
		}
	}
	
	/**
	 * For a search intent, the search box is reopened so the user can pick a terminal. For a view
	 * intent, the terminal is taken from the intent and the notes are loaded.
	 */
	private void handleSearchQuery(){
		 //get the terminal info
	    queryIntent = getIntent();
	    queryAction = queryIntent.getAction();
	    //if from search then the terminal id was entered
	   	if(Intent.ACTION_SEARCH.equals(queryAction)){	 
	   		onSearchRequested(); 
	    //if view then the terminal id comes with the intent
	   	} else if(Intent.ACTION_VIEW.equals(queryAction)){
			getTerminal(queryIntent);//set the terminal id in the current data object			
	    } 
	} 
	
	@Override
	public boolean onSearchRequested() {
		// A pending queryString pre-fills the search box once and is then cleared, so the next
		// search request opens empty.
		if (!TextUtils.isEmpty(queryString)) {
	       	this.startSearch(queryString, false, null, false);
	       	queryString = "";
	       	return true;
	    } 
	    return super.onSearchRequested();
	  } 
	
	/**
	 * The id comes first from the data Uri, then from the extras; without either, the search box
	 * is reopened and nothing is loaded.
	 */
	private void getTerminal(Intent queryIntent){

		 //it is possible that we have the data saved by the search manager
		    Uri data = queryIntent.getData();
			if(data != null) {
				currentData.terminalID = data.getLastPathSegment();
				//split the location if the id is in the form 'xxxxxxxx - xxxxxxx'
				if(currentData.terminalID.length() > 8){
					currentData.terminalLocation  = currentData.terminalID.substring(Math.min(11, currentData.terminalID.length()), currentData.terminalID.length());
					currentData.terminalID = currentData.terminalID.substring(0, 8).trim();
				} else{
					currentData.terminalLocation  = "";
				}
			}
		    //check to see the data is either not there or there wasn't any in the viewall from the search manager
		    if(currentData.terminalID == null || currentData.terminalID.length() == 0) {
		    	try{
		    		currentData.terminalID = queryIntent.getStringExtra("TerminalId"); 
		    		currentData.terminalLocation = queryIntent.getStringExtra("Location"); 
		    	}finally{
			    	if(currentData.terminalID == null || currentData.terminalID.length() == 0){
			    		queryString = queryIntent.getStringExtra("QueryLocation");
			    		onSearchRequested();
			    		return;
			    	}
		    	}
		    } 
			setTitle(getString(R.string.terminal_notes) + " - " + currentData.terminalID); 
			executeTask();	
	}
	
	/**
	 * Always loads page one. The assignment inside put resets currentPage to 1, so the adapter's
	 * first getNextPage call requests page 2.
	 */
	private void executeTask(){
		Map <String,Object> propMap = new HashMap<String, Object>(); 
		propMap.put("terminalID", currentData.terminalID);  
		propMap.put("userID", global.getUserID()); 
		propMap.put("pageNumber", currentData.currentPage = 1);  
		propMap.put("numOfResults", resultSize);
		propMap.put("getDataFromCache", false);
		
		mTask = new NotesTask();
		mTask.execute(propMap);
	}
	
	//standard file retaining at onconfig change
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned object is what getLastNonConfigurationInstance gives back in onCreate.
		super.onRetainNonConfigurationInstance();
		return currentData;
	}
	
	//cancel the task if it is still running
	@Override
	public void onPause() {
	    super.onPause();
	    // Cancelling triggers NotesTask.onCancelled, which removes the progress dialog; onResume
	    // then reloads from page one.
	    if(mTask != null){
	        if (mTask.getStatus() == AsyncTask.Status.RUNNING) {
	            mTask.cancel(true);
	            // Cancel the task
	        }	    	
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    if (mTask != null && mTask.isCancelled()) {
	        executeTask();
	    }
	}
	
	/**
	 * canAppend starts true and terminalID starts empty, which matches the empty-id checks in the
	 * search cancel listener and getTerminal.
	 */
	protected class CurrentData {
        ArrayList<TMSNoteData> currentList;
        boolean canEdit = false;
        boolean canAppend = true;
        String terminalID = "";
        String terminalLocation = "";
        int currentPage;
        
        public int getCurrentPage(){
        	return currentPage;
        }
        
        /**
         * Pre-increments, so it both advances the counter and returns the page to request: 1
         * becomes 2, then 3.
         */
        public int getNextPage(){
        	return ++currentPage;
        }
        
        public void setArrayList(ArrayList<TMSNoteData> current){
        	currentList = current;
        }
        
        /**
         * Returns the note list itself, despite the name; onCreate treats null as "no retained
         * data".
         */
        public ArrayList<TMSNoteData> getArrayAdapter(){
        	return currentList;
        }
        
        public void setCanAppend(boolean push){
        	canAppend = push;
        }
        
        public boolean getCanAppend(){
        	return canAppend;
        }
        
        public boolean getCanEdit(){
        	return canEdit;
        }
        
        public void setCanEdit(boolean edit){
        	canEdit = edit;
        }
    }
	
	/**
	 * Dialog 1000 is shown before the request and removed on both completion and cancellation.
	 */
	private class NotesTask extends AsyncDataSetRequest{
		public NotesTask(){
			super(TerminalNotes.this, methodName);
		}

		@Override
		protected void onPreExecute(){
		  showDialog(1000);
		}

		@Override
		protected void onCancelled(){
			removeDialog(1000);
		}

		@Override
		protected void onPostExecute(DataSet result){
			removeDialog(1000);
			//reformat the screen on post execute
			setContentView(contentViewId);
			setListListener();
			//if no data found leave the list empty
			if(result == null){
				return;
			}
			// buildArrayList also sets currentData.canEdit from the permissions table, so edit
			// checks follow the latest load.
			setListAdapter(new NotesAdapter(buildArrayList(result)));
		}
	}
	
	/**
	 * Wraps an ArrayAdapter that shows each note's toString in text1. The constructor records the
	 * list in currentData so it survives configuration changes.
	 */
	class NotesAdapter extends EndlessAdapter{
		/**
		 * The page fetched by cacheInBackground and consumed by appendCachedData; null means there
		 * is nothing to add.
		 */
		private DataSet result;
		
		NotesAdapter(ArrayList<TMSNoteData> notes){
			super(new ArrayAdapter<TMSNoteData>(TerminalNotes.this, rowResourceId, android.R.id.text1, notes));	
			currentData.setArrayList(notes);
			// A short first page, for example 10 rows when resultSize is 25, means there is
			// nothing more to fetch, so further loading is switched off in the EndlessAdapter.
			if(notes.size() < resultSize){
				currentData.setCanAppend(false);
				//update the endlessadapter
				keepOnAppending.set(false);				
			}
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row=getLayoutInflater().inflate(rowResourceId, null);

			View textView = row.findViewById(android.R.id.text1);

			textView.setVisibility(View.GONE);
			row.findViewById(R.id.throbber).setVisibility(View.VISIBLE);

			return(row);
		}
			
		@Override
		protected void rebindPendingView(int position, View row) {
			View textView = row.findViewById(android.R.id.text1);

			textView.setVisibility(View.VISIBLE);

			try{
				((TextView)textView).setText(getWrappedAdapter().getItem(position).toString());
			}
			catch(Exception e){ e.printStackTrace(); }
			finally{
				row.findViewById(R.id.throbber).setVisibility(View.GONE);
			}
		}
		
		/**
		 * Builds the SOAP call directly, with a SecuritySoapHeader carrying the session id and the
		 * paging parameters. Returns true only when the first table holds exactly resultSize rows:
		 * 25 of 25 allows another fetch, while 12 ends paging.
		 */
		@Override
		protected boolean cacheInBackground() { 
			
			Activity caller = TerminalNotes.this;
			String SESSION_ID = ((Global)caller.getApplication()).getSessionID();
			String URL = caller.getString(R.string.web_uri);
			String NAMESPACE = caller.getString(R.string.web_namespace);
		 	String METHOD_NAME = methodName;

		 	SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		 	
		 	Element[] header = new Element[1];
		 	header[0] = new Element().createElement(NAMESPACE, "SecuritySoapHeader");
		 	
		 	Element sessionID = new Element().createElement(NAMESPACE, "SessionID");
		 	sessionID.addChild(Node.TEXT, SESSION_ID);
		 	header[0].addChild(Node.ELEMENT, sessionID);

			Map <String,Object> propMap = new HashMap<String, Object>(); 
			propMap.put("terminalID", currentData.terminalID);  
			propMap.put("userID", global.getUserID()); 
			// Advances the shared page counter before the call is made.
			propMap.put("pageNumber", currentData.getNextPage());  
			propMap.put("numOfResults", resultSize);
			propMap.put("getDataFromCache", false);

		 	for( Map.Entry<String, Object> entry : propMap.entrySet()) {	 		 		
		 		PropertyInfo info = new PropertyInfo();
		 		Object value = entry.getValue();
		 		info.setName(entry.getKey());
		 		// Every parameter is sent as its string form, for example the boolean false as
		 		// "false".
		 		info.setValue(value.toString());
		 		
		 		request.addProperty(info); 
			}
		 	
		 	// Reset before the call so a failed request cannot re-append the previous page.
		 	result = null;
		 	try{
        		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        		// Uses .NET-style serialization, and the registered DataSetResponse mapping lets
        		// getResponse be cast to DataSetResult.
        		envelope.dotNet = true;
        		envelope.headerOut = header;
        		envelope.setOutputSoapObject(request);
        		(new DataSetResponse()).register(envelope, NAMESPACE, METHOD_NAME);
        		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        		androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         		androidHttpTransport.debug = true;
        		String SOAP_ACTION = String.format("%s/%s", NAMESPACE, METHOD_NAME);
            		androidHttpTransport.call(SOAP_ACTION, envelope);
            		DataSetResult dsr = (DataSetResult)(envelope.getResponse());
            		result = dsr.getDataSet();
            		if(result == null){
            			return false;
            		}
               		if(result.getTables().size() > 0){
               			// Only table 0 is checked here, while buildArrayList finds the notes table
               			// by name.
               			currentData.setCanAppend(result.getTable(0).getRows().size() == resultSize ? true : false);
                	        			return currentData.getCanAppend();
               		} else{
                		return false;
                	}
            }catch (SoapFault e){
            	// A fault whose text contains "Session" logs the user off, opens ReLogin and
            	// closes this screen; any other fault is only printed, and false stops paging.
            	if(e.faultstring.indexOf("Session") != -1){
	        		e.printStackTrace();
	        		((Global)caller.getApplication()).logoff();
	    			Intent i = new Intent();
	    			i.setClass(caller,ReLogin.class);
	    			caller.startActivity(i);
	    			caller.finish();
            	}else{
            		e.printStackTrace(); 
            	}      	
            }catch(Exception e){
            	e.printStackTrace();
            }
		 	return false;		 	
		 
		 		
		}

		@Override
		protected void appendCachedData() {
			@SuppressWarnings("unchecked") 
			ArrayAdapter<TMSNoteData> a = (ArrayAdapter<TMSNoteData>)getWrappedAdapter();
			if(result == null){
				return;
			}
			ArrayList<TMSNoteData> noteList = buildArrayList(result);
			for(TMSNoteData note : noteList){
				a.add(note);
			}
			ArrayList<TMSNoteData> refreshList = new ArrayList<TMSNoteData>();
			for(int i=0; i<a.getCount(); i++){
				TMSNoteData nd = a.getItem(i);
				refreshList.add(nd);
			}
			currentData.setArrayList(refreshList);
		}		
	}
	
	/**
	 * Finds tables by the names "TerminalNotes" and "Permissions". If either is missing, that part
	 * is skipped and an empty list or the unchanged canEdit value results.
	 */
	protected ArrayList<TMSNoteData> buildArrayList(DataSet result){
		ArrayList<TMSNoteData> noteList = new ArrayList<TMSNoteData>();
		DataTable notesTable = null;
		DataTable permissionsTable = null;
		//get the notes and permissions tables from the dataset
		for(DataTable t : result.getTables()) {	
			if(t.getTableName().equals("TerminalNotes")){
				notesTable = t;
			}else if(t.getTableName().equals("Permissions")){
				permissionsTable = t;
			}
		}
		
		//check permissions table for edit notes
		if(permissionsTable != null){
			DataRow dr = permissionsTable.getRow(0);
			// Boolean.parseBoolean returns true only for "true", ignoring case; any other value,
			// including null, disables editing.
			boolean canEdit = Boolean.parseBoolean(dr.get("EditTerminalNotes"));
			currentData.setCanEdit(canEdit);
		}
		
		if(notesTable != null){
			//build a note object for each row
			for(DataRow dr : notesTable.getRows()) {
				// Each row is parsed on its own, so a row with a non-numeric noteID or a missing
				// note is skipped without losing the others.
				try{
					TMSNoteData noteData = new TMSNoteData();
					
					noteData.noteID = Integer.parseInt(dr.get("noteID"));
					noteData.terminalID = dr.get("terminalID");
					noteData.status = dr.get("status");
					noteData.note = dr.get("note").trim();
					noteData.shortNote = dr.get("shortNote");
					noteData.updatedDate = dr.get("updatedDateString");
					noteData.updatedName = dr.get("updateName");

					noteList.add(noteData);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return noteList;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = false;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notes_list, menu);
		
		// supRetVal starts false, so the result is exactly what the action bar helper returns.
		supRetVal = getActionBarHelper().onCreateOptionsMenu(menu) | supRetVal;
		
		return supRetVal;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		String desc;
		Map<String,Object> map = new HashMap<String, Object>();
		
		switch (item.getItemId()) {
    		// Reports the item as handled only when newNote actually opened the editor.
    		case (R.id.menu_new_note):{
    			if(!newNote()){
    				return false;
    			}else{
    				return true;
    			}
    		}
    		case (R.id.menu_refresh):{
    			executeTask();
    			return true;
    		}
    		case (R.id.menu_favorite):{
    			// The favorite label puts the location first when present, for example "Main St -
    			// 12345678"; the id and location are stored so the entry can reopen this
    			// terminal's notes.
    			if(TextUtils.isEmpty(currentData.terminalLocation)){
    				desc = currentData.terminalID;
    			}else{
    				desc = currentData.terminalLocation + " - " + currentData.terminalID;
    			}
    			map.put("terminalid", currentData.terminalID);
    			map.put("location", currentData.terminalLocation);
    			FavManager.addFavorite(desc, TMSFavoritesManager.FAVORITE_NOTES, map);
    			return true;
    		}
			default:{
				return super.onMenuItemSelected(featureId, item);
			}
		}
	}
}
