/*
 * Serves bank account search suggestions by calling the GetFilteredACHList SOAP method with the
 * typed text and turning the first returned table into a cursor. onCreate caches the endpoint and
 * namespace in static fields. query re-reads the context and the session ID on each call and sends
 * the session ID in a SOAP header. A SOAP fault mentioning "Session" while a session ID is still
 * held logs the user off and opens ReLogin. Writes change nothing.
 */
package com.lanleto.tms.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.security.ReLogin;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class SearchProviderACH extends ContentProvider {

	private static final String mMethodName = "GetFilteredACHList";
	
	private static final String AUTHORITY = "achaccounts";
	private static final int SEARCH = 1;
	private static final int ACCOUNT_ID = 2;
	
	/**
	 * Static and shared by every instance. Each query overwrites the session ID and loadLimit, and
	 * cursorFromTable reads loadLimit afterwards.
	 */
	private static String mURI, mNamespace, mSessionID, loadLimit;
	private static Context context;
	
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// Matches the bare suggestion path and the path with a trailing search segment.
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH);
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);
		URI_MATCHER.addURI(AUTHORITY, "/achaccount", ACCOUNT_ID);
		URI_MATCHER.addURI(AUTHORITY, "/achaccount/*", ACCOUNT_ID);
	}

	
	@Override
	public boolean onCreate() {
		context = getContext();
		mURI = context.getString(R.string.web_uri);
		mNamespace = context.getString(R.string.web_namespace);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The match result is discarded, so every URI, matched or not, gets the same MIME type.
		URI_MATCHER.match(uri);
		return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		
		// The context is refreshed here as well as in onCreate, and then cast to Global for the
		// session ID.
		context = getContext();
		mSessionID = ((Global)context).getSessionID();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			// If reading the preference throws, the limit falls back to "25".
			loadLimit = prefs.getString("pref_results_load", "25");
		} catch (Exception e) {
			loadLimit = "25";
		}

		SoapObject request = new SoapObject(mNamespace, mMethodName);
		Element[] header = new Element[1];
		header[0] = new Element().createElement(mNamespace, "SecuritySoapHeader");
		Element element = new Element().createElement(mNamespace, "SessionID");
		element.addChild(Node.TEXT, mSessionID);
		header[0].addChild(Node.ELEMENT, element);

		PropertyInfo limit = new PropertyInfo();
		limit.setName("numOfResults");
		limit.setValue(loadLimit);
		request.addProperty(limit);
		
		// Get the search string from the URI
		final String filter = uri.getLastPathSegment();
		// This check comes after the header and limit are built. For the bare suggestion path
		// those objects are simply dropped and no call is made.
		if (filter.equals(SearchManager.SUGGEST_URI_PATH_QUERY))
			return null;
		
		// Unlike the terminal search, only one filter parameter, searchText, is sent, and no API
		// token.
		PropertyInfo prefix = new PropertyInfo();
		prefix.setName("searchText");
		prefix.setValue(filter);
		request.addProperty(prefix);

		try {		
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
			
			envelope.dotNet = true;
			envelope.headerOut = header;
			envelope.setOutputSoapObject(request);
	
			(new DataSetResponse()).register(envelope, mNamespace, mMethodName);
	
			HttpTransportSE androidHttpTransport = new HttpTransportSE(mURI);
			
			androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// With debug on, the transport keeps the raw request and response text.
			androidHttpTransport.debug = true;
					
			androidHttpTransport.call(String.format("%s/%s", mNamespace, mMethodName), envelope);

			DataSetResult response = (DataSetResult) envelope.getResponse();
			DataTable accounts = response.getDataSet().getTable(0);

			return cursorFromTable(accounts, uri);
		} catch (Exception e) {
			e.printStackTrace();
			try{
				// Non-fault exceptions fail this cast and are only printed by the inner catch, so
				// relogin happens only for session-related SOAP faults.
				if((((SoapFault)e).faultstring).indexOf("Session")  != -1  && ((Global)context).getSessionID().length() > 0 )			
				{
			   		((Global)context).logoff();
			   		Intent i = new Intent();
			   		i.setClass(context, ReLogin.class);
			   		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   		context.startActivity(i);
				}				
			}catch(Exception e2){
				e2.printStackTrace();
			}									
		}

		return null;
	}

	/**
	 * The intent data ID joins the account ID and name. AccountID "42" with DisplayAccountName
	 * "Main" gives "42 - Main", while the visible text is just "Main". _id counts from 1 in row
	 * order.
	 */
	private MatrixCursor cursorFromTable(DataTable accounts, Uri uri) {
		String[] columns = { "_id", SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_TEXT_1 };
		MatrixCursor mc = new MatrixCursor(columns, Integer.parseInt(loadLimit));
		int index = 1;
		for (DataRow account : accounts.getRows()) {
			String name = account.getValue("DisplayAccountName");
			String id = account.getValue("AccountID");
			mc.newRow().add(index++) // for _id
					.add(id + " - " + name) // for suggest_intent_data_id
					.add(name); // for suggest_text_1
		}
		mc.setNotificationUri(getContext().getContentResolver(), uri);
		return mc;
	}

	/**
	 * Read-only provider: delete and update report zero rows, and insert returns null.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
