/*
 * Saves and looks up favorites, each a class id plus a serialized data string, in a database
 * reached through one TMSDBHelper shared by all instances. The addFavorite overloads turn map data
 * into a JSON string with JSONHelper and all end in the String overload. That overload checks for
 * a duplicate, then shows a dialog whose Save button inserts the row. The class id, data and
 * description field are stored on the instance before the dialog shows, because the click listener
 * reads them when Save is pressed. Each lookup and insert opens the database and closes it again
 * around its single call.
 */
package com.lanleto.tms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanleto.tms.R;
import com.lanleto.tms.data.JSONHelper;
import com.lanleto.tms.data.TMSDBHelper;

import java.util.HashMap;
import java.util.Map;

public class TMSFavoritesManager {

	// Class ids (indexes into the class_names array)
	public static final int FAVORITE_OVERVIEW = 0;
	public static final int FAVORITE_ALERTS = 24;
	public static final int FAVORITE_TRANSACTIONS = 1;
	public static final int FAVORITE_CURRENT_KEY = 2; 
	public static final int FAVORITE_GENERAL_INFO = 3; 
	public static final int FAVORITE_SETTLEMENT_DETAILS = 4; 
	public static final int FAVORITE_CASH_MANAGEMENT = 5; 
	public static final int FAVORITE_CONTACTS = 6; 
	public static final int FAVORITE_CONFIG_INFO = 7;
	
	public static final int FAVORITE_ALERT_ACH_RETURNS = 11;
	public static final int FAVORITE_ALERT_EXPIRING_CONTRACTS = 12;
	public static final int FAVORITE_ALERT_INACTIVE_TERMINALS = 13;
	public static final int FAVORITE_ALERT_INCOMPLETE_TERMINALS = 14;
	public static final int FAVORITE_ALERT_LOW_CASH_BALANCE = 15;
	public static final int FAVORITE_ALERT_OFFLINE_TERMINALS = 16;
	public static final int FAVORITE_ALERT_PENDING_DISPUTES = 17;
	public static final int FAVORITE_ALERT_SETTLEMENT_CHANGES = 18;
	public static final int FAVORITE_ALERT_UNSETTLED_FUNDS = 19;
	
	
	public static final int FAVORITE_NOTES = 9; 
	public static final int FAVORITE_TERMINAL_DISPUTES = 8; 
	/**
	 * 25 is the largest id declared, so class_names needs 26 entries for getClassName to name
	 * every id; with a shorter array, higher ids show "Unknown".
	 */
	public static final int FAVORITE_PENDING_DISPUTE_DETAILS = 25;

	public static final int FAVORITE_CASH_LOAD = 10; 
	
	
	public static final int FAVORITE_REPORT_EMAIL = 20; 
	
	public static final int FAVORITE_REPORT_TERMINAL_STATUS = 21; 
	
	public static final int FAVORITE_REPORT_ACH_SUMMARY = 22; 

	public static final int FAVORITE_REPORT_TRANSACTION_SUMMARY = 23; 
	
	
	// Dialog Ids
	public static final int DIALOG_ADD_FAVORITE = 400;
	public static final int DIALOG_UPDATE_FAVORITE = 401;
	public static final int DIALOG_DELETE_FAVORITE = 402;
	
	
	// Strings for database retrieval
	public static final String DATA_TERMINAL_ID = "terminalid";
	public static final String DATA_LOCATION = "location";
	public static final String DATA_PARTNER_ID = "partnerId";
	public static final String DATA_ACH_ACCOUNT_ID = "achAccountID";
	public static final String DATA_ACH_ACCOUNT_DESCRIPTION = "achAccountDescription";
	public static final String DATA_REPORTING_GROUP_ID = "reportingGroupId";
	public static final String DATA_SORT_OPTION = "sortOption";
	public static final String DATA_START_DAY = "startD";
	public static final String DATA_START_MONTH = "startM";
	public static final String DATA_START_YEAR = "startY";
	public static final String DATA_STOP_DAY = "stopD";
	public static final String DATA_STOP_MONTH = "stopM";
	public static final String DATA_STOP_YEAR = "stopY";
	
	/**
	 * Static, so every instance shares one helper, created by the first constructor call with that
	 * call's Activity.
	 */
	private static TMSDBHelper dbHelper;
	
	private String[] classNames;
	private Activity myContext;
	private LayoutInflater factory;
	private JSONHelper jsonHelper;
	
	/**
	 * These three fields are set by addFavorite before its dialog shows and read by the Save
	 * listener at click time, so a later addFavorite call on this instance replaces what an
	 * already open dialog will save.
	 */
	private String classData = null;
	private int classId;
	private EditText favoriteDescription;

	public TMSFavoritesManager(Activity context) {
		this.myContext = context;
		
		// Only the first instance creates the helper; later instances reuse it, whatever Activity
		// they are given.
		if (dbHelper == null) dbHelper = new TMSDBHelper(context);
		classNames = context.getResources().getStringArray(R.array.class_names);
		
		jsonHelper = new JSONHelper(); 
		factory = LayoutInflater.from(this.myContext);
	}
	
	
	/**
	 * openDatabase and closeDatabase are for callers that work through getDB; the lookup and
	 * insert paths in this class open and close the database themselves.
	 */
	public void openDatabase() {
		dbHelper.openDataBase();
	}
	
	public void closeDatabase() {
		dbHelper.close();
	}
	
	/**
	 * Opens the shared database, checks for a favorite with this class id and data, and closes the
	 * database before returning.
	 */
	public boolean existsFavorite(int classId, String classData) {
		boolean exists;
		dbHelper.openDataBase();
		exists = dbHelper.existsFavorite(classId, classData);
		dbHelper.close();
		return exists;
	}
	
	/**
	 * Same open, query, close pattern, looking the favorite up by its row id.
	 */
	public boolean existsFavorite(long id) {
		boolean exists;
		dbHelper.openDataBase();
		exists = dbHelper.existsFavorite(id);
		dbHelper.close();
		return exists;
	}
	
	/**
	 * Thin pass-throughs to JSONHelper; any parsing exception reaches the caller.
	 */
	public String getValue(String key, String data) throws Exception {
		return jsonHelper.getValue(key, data);
	}
	
	public HashMap<String, String> getDataRowFromEnvelope(String json) throws Exception {
		return jsonHelper.getDataRowFromEnvelope(json);
	}
	
	
	/**
	 * Copies loadData into a HashMap for JSONHelper, serializes it, then shows the same save
	 * dialog as the String overload.
	 */
	public void addFavorite(String suggestedDesc, int classId, Map<String, Object> loadData) {
		String jsonData;
		
		jsonData = jsonHelper.createJSONString(new HashMap<String, Object>(loadData));
		
		addFavorite(suggestedDesc, classId, jsonData);
	}
	
	/**
	 * Serializes loadData and rawData together into one JSON string before showing the dialog.
	 */
	public void addFavorite(String suggestedDesc, int classId, HashMap<String, Object> loadData,
								HashMap<String, String> rawData) {
		String jsonData;
		
		jsonData = jsonHelper.createJSONString(loadData, rawData);
		
		addFavorite(suggestedDesc, classId, jsonData);
	}
	
	/**
	 * Passes empty class data, so both the duplicate check and the insert use "" for this class
	 * id.
	 */
	public void addFavorite(String suggestedDesc, int classId) {
		
		addFavorite(suggestedDesc, classId, "");
		
	}
	
	
	/**
	 * Shows the save dialog only when no favorite with the same class id and data exists;
	 * otherwise the user gets only a long toast.
	 */
	public void addFavorite(String suggestedDesc, int classId, String classData) {
		View v;
		EditText className;
		
		
				// Inflated with a null parent because AlertDialog.setView attaches the view.
				v = factory.inflate(R.layout.favorites_dialog_entry_update, null);
				
				className = (EditText) v.findViewById(R.id.favorites_update_classname);
				// Shows the class label from class_names; ids past the end of the array show
				// "Unknown".
				className.setText(getClassName(classId));
				
				favoriteDescription = (EditText) v.findViewById(R.id.favorites_update_description);
				favoriteDescription.setText(suggestedDesc);
				
				this.classId = classId;
				this.classData = classData;
				
				if (!existsFavorite(classId, classData)) {

					
					new AlertDialog.Builder(this.myContext)
					.setIcon(R.drawable.favorites_icon)
					.setTitle(R.string.menu_favorites)
					.setView(v)
					.setPositiveButton(R.string.save,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int whichButton) {
							
							long inserted;
							String desc = favoriteDescription.getText().toString();
							
							// An empty description shows a toast and saves nothing; the dialog
							// still closes, because AlertDialog buttons dismiss it.
							if (TextUtils.isEmpty(desc)) {
								Toast.makeText(TMSFavoritesManager.this.myContext, 
										TMSFavoritesManager.this.myContext.getResources().getString(R.string.favorite_empty), 
										Toast.LENGTH_SHORT).show();
							} else {								
								// The database is opened just for this one insert and closed right
								// after, so no handle stays open once the click ends.
								dbHelper.openDataBase();
								inserted = dbHelper.insertFavorite(desc, TMSFavoritesManager.this.classId, 
										TMSFavoritesManager.this.classData);
								dbHelper.close();
								
								// A -1 result is reported as an error, and any other value as
								// success.
								if (inserted == -1) {
									Toast.makeText(TMSFavoritesManager.this.myContext, 
											"Error when trying to add a favorite", 
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(TMSFavoritesManager.this.myContext, 
											"Favorite saved!", 
											Toast.LENGTH_SHORT).show();
								}
								
							}
							
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						// Cancel adds no behaviour; the dialog dismisses itself.
						public void onClick(DialogInterface dialog, int whichButton) {
							
							
						}
					})
					.create().show();
				} else {
					Toast.makeText(this.myContext, "Favorite is already saved.", Toast.LENGTH_LONG).show();
				}
	}
	
	
	
	/**
	 * Returns "Unknown" for ids at or beyond the array length; a negative id is not checked and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getClassName(int classId) {
		if (classId < classNames.length) {
			return classNames[classId];
		} else {
			return "Unknown";
		}
	}
	
	
	/**
	 * Hands out the shared static helper; the caller must open and close it, for example through
	 * openDatabase and closeDatabase.
	 */
	public TMSDBHelper getDB() {
		return dbHelper;
	}
}
