/*
 * Serves terminal search suggestions by calling the GetFilteredTerminalListFromMAPI SOAP method
 * with the typed text and turning the first returned table into a suggestion cursor. onCreate
 * caches the context, endpoint, namespace and preferences in static fields, and query reads them,
 * so query depends on onCreate having run first. Each query sends the current session ID in a SOAP
 * header and the API token in the body. A SOAP fault whose text contains "Session" logs the user
 * off and opens the ReLogin screen while a session ID is still held. Insert, update and delete
 * change nothing.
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
import android.util.Log;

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

public class SearchProvider extends ContentProvider {
	private final String LOG_TAG = "SearchProvider";
	
	/**
	 * Used both as the request element name and, after the namespace and a slash, as the
	 * SOAPAction sent with the call.
	 */
	private static final String mMethodName = "GetFilteredTerminalListFromMAPI";
	private static final String AUTHORITY = "terminals";
	private static final String AUTHORITY_TRANSACTIONS = "transactions";
	private static final String AUTHORITY_CLONING= "cloning";
	private static final String AUTHORITY_GIEDIT= "giedit";
	private static final String AUTHORITY_BIND= "bind";
	private static final String AUTHORITY_CASHLOAD = "cashload";
	private static final String AUTHORITY_TERMCONFIG= "termconfig";
	private static final String AUTHORITY_TRANSSUMMARY= "transummary";
	/**
	 * Codes returned by URI_MATCHER. Only getType reads them: SEARCH, TERMINAL_ID and unmatched
	 * URIs all fall to its default branch.
	 */
	private static final int SEARCH = 1;
	private static final int TERMINAL_ID = 2;
	private static final int TERMINAL_ID_TRANSACTIONS = 3;
	private static final int TERMINAL_ID_CLONING = 4;
	private static final int TERMINAL_ID_GIEDIT = 5;
	private static final int TERMINAL_ID_BIND = 6;
	private static final int TERMINAL_ID_CASHLOAD = 7;
	private static final int TERMINAL_ID_CONFIGURATION = 8;
	private static final int TERMINAL_ID_TRANSSUMMARY = 9;
	
	/**
	 * These fields are static and shared by every instance. query overwrites the session ID, API
	 * token and loadLimit on each call, and cursorFromTable later reads loadLimit.
	 */
	private static String mURI, mNamespace, mSessionID, mAPIToken, loadLimit;
	private static Context context;
	private static SharedPreferences prefs;
	
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// Registers both the bare suggestion path and the path with a trailing query segment, such
		// as "search_suggest_query/ABC".
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH);
		URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);
		URI_MATCHER.addURI(AUTHORITY, "/terminal", TERMINAL_ID);
		URI_MATCHER.addURI(AUTHORITY, "/terminal/*", TERMINAL_ID);
		URI_MATCHER.addURI(AUTHORITY_TRANSACTIONS, "/terminal", TERMINAL_ID_TRANSACTIONS);
		URI_MATCHER.addURI(AUTHORITY_TRANSACTIONS, "/terminal/*", TERMINAL_ID_TRANSACTIONS);
		URI_MATCHER.addURI(AUTHORITY_CLONING, "/terminal", TERMINAL_ID_CLONING);
		URI_MATCHER.addURI(AUTHORITY_CLONING, "/terminal/*", TERMINAL_ID_CLONING);
		URI_MATCHER.addURI(AUTHORITY_GIEDIT, "/terminal", TERMINAL_ID_GIEDIT);
		URI_MATCHER.addURI(AUTHORITY_GIEDIT, "/terminal/*", TERMINAL_ID_GIEDIT);
		URI_MATCHER.addURI(AUTHORITY_BIND, "/terminal", TERMINAL_ID_BIND);
		URI_MATCHER.addURI(AUTHORITY_BIND, "/terminal/*", TERMINAL_ID_BIND);
		URI_MATCHER.addURI(AUTHORITY_CASHLOAD, "/terminal", TERMINAL_ID_CASHLOAD);
		URI_MATCHER.addURI(AUTHORITY_CASHLOAD, "/terminal/*", TERMINAL_ID_CASHLOAD);
		URI_MATCHER.addURI(AUTHORITY_TERMCONFIG, "/terminal", TERMINAL_ID_CONFIGURATION);
		URI_MATCHER.addURI(AUTHORITY_TERMCONFIG, "/terminal/*", TERMINAL_ID_CONFIGURATION);
		URI_MATCHER.addURI(AUTHORITY_TRANSSUMMARY, "/terminal", TERMINAL_ID_TRANSSUMMARY);
		URI_MATCHER.addURI(AUTHORITY_TRANSSUMMARY, "/terminal/*", TERMINAL_ID_TRANSSUMMARY);
	}

	
	@Override
	public boolean onCreate() {
		// query later casts this context to Global, so it relies on the provider's context being
		// that application class.
		context =  getContext();
		// The endpoint and namespace are read from string resources once and reused by every
		// query.
		mURI = context.getString(R.string.web_uri);
		mNamespace = context.getString(R.string.web_namespace);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.d(LOG_TAG, "OnCreate");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		Log.d(LOG_TAG, "getType");
		// Each authority gets the same item MIME prefix followed by its own name, so the type
		// tells callers which screen a terminal URI belongs to.
		switch (URI_MATCHER.match(uri)) {
		case TERMINAL_ID_TRANSACTIONS:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_TRANSACTIONS;
		case TERMINAL_ID_CLONING:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_CLONING;
		case TERMINAL_ID_GIEDIT:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_GIEDIT;
		case TERMINAL_ID_BIND:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_BIND;
		case TERMINAL_ID_CASHLOAD:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_CASHLOAD;
		case TERMINAL_ID_CONFIGURATION:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_TERMCONFIG;
		case TERMINAL_ID_TRANSSUMMARY:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY_TRANSSUMMARY;
		default:
			return "vnd.android.cursor.item/vnd.com.lanleto.tms.data." + AUTHORITY;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Log.d(LOG_TAG, "query");
		// The typed text is the last path segment. For "search_suggest_query/ABC12" it is "ABC12".
		// The bare suggestion path yields the constant itself, so the method returns null without
		// any network call.
		final String filter = uri.getLastPathSegment();
		if (filter.equals(SearchManager.SUGGEST_URI_PATH_QUERY))
			return null;
		
		Log.d(LOG_TAG, "getSessionID");		
		// The session ID and API token are fetched on every query, so after a new login the next
		// request uses the new values.
		mSessionID = ((Global)context).getSessionID();
		
		Log.d(LOG_TAG, "getApiToken");
		mAPIToken = ((Global)context).getAuthenticationToken();
		
		// The preference is stored as a string. If reading it throws, the limit falls back to
		// "25".
		try {
			loadLimit = prefs.getString("pref_results_load", "25");
		} catch (Exception e) {
			loadLimit = "25";
		}

		Log.d(LOG_TAG,"SoapObject");
		SoapObject request = new SoapObject(mNamespace, mMethodName);
		// The session ID travels in a SecuritySoapHeader element. The API token is sent separately
		// as a body parameter below.
		Element[] header = new Element[1];
		header[0] = new Element().createElement(mNamespace, "SecuritySoapHeader");
		Element element = new Element().createElement(mNamespace, "SessionID");
		element.addChild(Node.TEXT, mSessionID);
		header[0].addChild(Node.ELEMENT, element);

		PropertyInfo limit = new PropertyInfo();
		limit.setName("numOfResults");
		limit.setValue(loadLimit);
		request.addProperty(limit);
		
		// The same filter text is sent twice, as prefixText and as selectedTerminal.
		PropertyInfo prefix = new PropertyInfo();
		prefix.setName("prefixText");
		prefix.setValue(filter);
		request.addProperty(prefix);
		
		PropertyInfo selected = new PropertyInfo();
		selected.setName("selectedTerminal");
		selected.setValue(filter);
		request.addProperty(selected);
		
		PropertyInfo apiToken = new PropertyInfo();
		apiToken.setName("apiToken");
		apiToken.setValue(mAPIToken);
		request.addProperty(apiToken);
		
		try {
			Log.d(LOG_TAG,"SoapSerializationEnvelope");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// dotNet makes ksoap2 serialize the request in the style ASP.NET services expect.
			envelope.dotNet = true;
			envelope.headerOut = header;
			envelope.setOutputSoapObject(request);
			(new DataSetResponse()).register(envelope, mNamespace, mMethodName);

			
			Log.d(LOG_TAG,"HttpTransportSE");
			HttpTransportSE androidHttpTransport = new HttpTransportSE(mURI);
			androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			androidHttpTransport.debug = false;
			Log.d(LOG_TAG,"AndroidHttpTransport.call");
			androidHttpTransport.call(String.format("%s/%s", mNamespace, mMethodName), envelope);

			Log.d(LOG_TAG,"getResponse");
			// The cast relies on the DataSetResponse mapping registered above. Only table 0 of the
			// returned data set is read.
			DataSetResult response = (DataSetResult) envelope.getResponse();
			DataTable terminals = response.getDataSet().getTable(0);

			return cursorFromTable(terminals, uri);
		} catch (Exception e) {
			e.printStackTrace(); 
			try{
				// Casting to SoapFault throws for any other exception, and the inner catch just
				// prints it. Logoff and relogin therefore happen only for SOAP faults mentioning
				// "Session", and only while a non-empty session ID remains.
				if((((SoapFault)e).faultstring).indexOf("Session")  != -1 && ((Global)context).getSessionID().length() > 0 )			
				{
			   		((Global)context).logoff();
			   		Intent i = new Intent();
			   		i.setClass(context, ReLogin.class);
			   		// NEW_TASK is needed because the activity is started from a non-Activity
			   		// context.
			   		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   		context.startActivity(i);
				}				
			}catch(Exception e2){
				e2.printStackTrace();
			}					
		}

		// Reached after any failure, which leaves the search UI with no suggestions.
		return null;
	}

	/**
	 * Builds one row per data row, numbering _id from 1. TerminalDisplayName fills both the intent
	 * data ID and the visible text, so choosing a suggestion passes the display name on. A
	 * non-numeric loadLimit makes parseInt throw, and query's catch then returns null.
	 */
	private MatrixCursor cursorFromTable(DataTable terminals, Uri uri) {
		String[] columns = { "_id", SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_TEXT_1 };
		MatrixCursor mc = new MatrixCursor(columns, Integer.parseInt(loadLimit));
		int index = 1;
		for (DataRow terminal : terminals.getRows()) {
			String name = terminal.getValue("TerminalDisplayName");
			mc.newRow().add(index++) // for _id
					.add(name) // for suggest_intent_data_id
					.add(name); // for suggest_text_1
		}
		// Ties the cursor to the query URI so it can be told about changes posted for that URI.
		mc.setNotificationUri(getContext().getContentResolver(), uri);
		return mc;
	}

	/**
	 * The provider is read-only: delete and update report zero rows, and insert returns null.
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
