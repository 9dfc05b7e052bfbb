/*
 * Shows one terminal's details, alerts, latest transaction status, statistics, photos and an
 * options menu, all built from data sets fetched by named remote requests. A terminal id is taken
 * from the launching intent's URI or extras, and getTerminal then starts an overview request and a
 * last-communication-time request in parallel. When the overview result arrives, it replaces the
 * content view, and loadTerminalData fills each section according to per-section permission flags.
 * Photos are then fetched one category at a time: photosToLoad is a queue that loadTerminalPhoto
 * and showTerminalPhoto drain, and each thumbnail result triggers the next request. A
 * TerminalDataStore holds the terminal id, location, data sets and photo state, and it is retained
 * across configuration changes so the screen can redraw without requesting the overview again.
 */
package com.lanleto.tms.terminals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSOverviewOption;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import org.kobjects.base64.Base64;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class TerminalOverview extends TMSActivity implements View.OnClickListener
{
	/**
	 * Request codes passed to startActivityForResult and checked in onActivityResult. OPTIONS_MENU
	 * is instead a dialog id, used by showDialog and onCreateDialog.
	 */
	private static final int VIEW_PICTURE = 1;
	private static final int UPLOAD_PICTURE = 2;
	private static final int EDIT_GI = 3;
	private static final int CLONE_TERMINAL = 4;
	private static final int OPTIONS_MENU = 5;
	
	private SearchManager sm;
	/**
	 * Holds all per-terminal state. It is replaced with a new instance when a view intent asks for
	 * another terminal, and it is handed back by onRetainNonConfigurationInstance.
	 */
	private TerminalDataStore store = null;
	/**
	 * Latest request of each kind. onPause cancels any that is still running, and onResume
	 * refetches when the overview request was cancelled.
	 */
	private TerminalOverviewTask mTask;
	private TerminalPhotosTask mPhotoTask;
	private Global global;
	private TerminalLastCommTimeTask mLastCommTimeTask;
	private Intent queryIntent;
	private String queryAction;
	/**
	 * Built by loadTerminalData from the TerminalOptions rows and read by the OPTIONS_MENU dialog
	 * and its click handler.
	 */
	private ListAdapter optionsAdapter;
	/**
	 * Business name from the details row, sent to the partner hierarchy screen when the partner
	 * name is tapped.
	 */
	private String terminalPartnerName;
	/**
	 * Queue of photo category ids, held as strings, whose thumbnails are still to be requested.
	 * loadTerminalPhoto removes the head, and each finished thumbnail pulls the next one.
	 */
	private ArrayList<String> photosToLoad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(TerminalOverview.class);
		sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// When search is dismissed before any terminal id has been set, this screen has nothing to
		// show, so it finishes as cancelled. An exception while checking the id is treated the
		// same way.
		sm.setOnCancelListener(new SearchManager.OnCancelListener()
		{
			@Override
			public void onCancel()
			{
				try
				{
					if (store.terminalID == null || store.terminalID.length() == 0)
					{
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				}
				catch (Exception e)
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		});
		FavManager = new TMSFavoritesManager(this);
		// A non-null retained object is the TerminalDataStore returned by
		// onRetainNonConfigurationInstance. It is reused only if its overview data set had arrived
		// before the configuration change.
		Object retained = getLastNonConfigurationInstance();
		if (retained == null || ((TerminalDataStore) retained).getTerminal() == null)
		{
			// there is no retained terminal, set up from the intent
			store = new TerminalDataStore();
			// No layout is set on this path. The content view appears only when
			// TerminalOverviewTask delivers its result.
			handleSearchQuery();
		}
		else
		{
			// there is a retained instance, put back at same place
			store = (TerminalDataStore) retained;
			// The layout must be in place before loadTerminalData runs, since that method finds
			// every view by id.
			setContentView(R.layout.terminal_overview_and_statistics);
			loadTerminalData(store.getTerminal());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returning the store lets the next instance redraw from the same overview data set
		// instead of fetching it again.
		super.onRetainNonConfigurationInstance();
		return store;
	}

	@Override
	protected void onNewIntent(Intent queryIntent)
	{
		super.onNewIntent(queryIntent);
		
		// Remember this query intent for later use.
		setIntent(queryIntent);
		String action = queryIntent.getAction();

		if (Intent.ACTION_SEARCH.equals(action)) 
		{
			onSearchRequested();
		}
		else if (Intent.ACTION_VIEW.equals(action))
		{
			// A fresh store keeps the previous terminal's location, alerts and photos out of the
			// new request.
			store = new TerminalDataStore();
			getTerminal(queryIntent);
		}
	}

	private void handleSearchQuery()
	{
		// Remember this query intent for later use.
		queryIntent = getIntent();
		// Intents with any action other than search or view start no request and set no content
		// view.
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
		// When the intent carries a LocationKeyword extra, search opens pre-filled with it.
		// Otherwise, or if startSearch throws, the parent class's default search request runs.
		String keywords = null;
		Intent i = getIntent();
		keywords = i.getStringExtra("LocationKeyword");
		
		if (!TextUtils.isEmpty(keywords))
		{
			try
			{
				startSearch(keywords, false, null, false);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return super.onSearchRequested();
	}

	@Override
	public void onClick(View v)
	{
		// Each navigation branch passes the current terminal id and location to the child screen.
		// Those store fields are filled by getTerminal and by loadTerminalData.
		switch (v.getId())
		{
		case R.id.terminal_alerts:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TerminalAlerts.class);
			intent.putExtra("TerminalId", store.terminalID);
			intent.putExtra("Location", store.terminalLocation);
			// The alerts table travels through the Global object holder rather than as an intent
			// extra.
			global.setObjectHolder(store.getTerminalAlerts());
			startActivity(intent);
			break;
		case R.id.terminal_edit:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TerminalGeneralInfo.class);
			intent.putExtra("TerminalId", store.terminalID);
			intent.putExtra("Location", store.terminalLocation);
			startActivityForResult(intent, EDIT_GI);
			break;
		case R.id.terminal_last_transaction:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(TerminalOverview.this, TerminalTransactions.class);
			// The clicked view's own text goes along as the date extra. That text is the last
			// transaction date, or N/A when the status row had no date.
			intent.putExtra("LastTransactionDate", ((TextView) v).getText().toString());
			intent.putExtra("TerminalId", store.terminalID);
			intent.putExtra("Location", store.terminalLocation);
			startActivity(intent);
			break;
		case R.id.terminal_options_label:
			// The options dialog is built from optionsAdapter by onCreateDialog.
			showDialog(OPTIONS_MENU);
			break;
		case R.id.terminal_partner:
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, PartnerHierarchy.class);
			intent.putExtra("PartnerName", terminalPartnerName);
			startActivity(intent);
			break;
		// The photo buttons map to categories 1 to 4. This is the same numbering used by the
		// TerminalDataStore slots and by RemoveThumbnail, ShowProgressBar and showTerminalPhoto.
		case R.id.terminal_photo_terminal:
			OnImageButtonClick((ImageButton) v, 1);
			break;
		case R.id.terminal_photo_location:
			OnImageButtonClick((ImageButton) v, 2);
			break;
		case R.id.terminal_photo_signage:
			OnImageButtonClick((ImageButton) v, 3);
			break;
		case R.id.terminal_photo_other:
			OnImageButtonClick((ImageButton) v, 4);
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * A category marked available opens the photo screen for an existing picture with
	 * VIEW_PICTURE. Otherwise the screen opens for upload with UPLOAD_PICTURE. Both results are
	 * handled by the Operation branch of onActivityResult.
	 */
	private void OnImageButtonClick(final ImageButton view, final int category)
	{
		if (store.isAvailable(category))
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClass(this, TerminalViewPhoto.class);
			intent.putExtra("TerminalId", store.terminalID);
			intent.putExtra("Category", category);
			intent.putExtra("ImageOnDB", true);
			startActivityForResult(intent, VIEW_PICTURE);
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClass(this, TerminalViewPhoto.class);
			intent.putExtra("TerminalId", store.terminalID);
			intent.putExtra("Category", category);
			intent.putExtra("ImageOnDB", false);
			startActivityForResult(intent, UPLOAD_PICTURE);
		}
	}

	/**
	 * Slot 0 of terminal holds the overview data set, and slots 1 to 4 hold each photo category's
	 * thumbnail data set. photoAvailable uses the same indices to mark categories that have a
	 * picture on the server.
	 */
	private class TerminalDataStore
	{
		protected DataSet[] terminal = new DataSet[5];
		protected DataTable terminalAlerts;
		protected boolean[] photoAvailable = new boolean[5];
		protected String terminalModelID = null;
		String terminalID = null, terminalLocation = null;

		public TerminalDataStore()
		{
			for (int i = 0; i < photoAvailable.length; i++)
			{
				photoAvailable[i] = false;
			}
		}

		public void setTerminal(DataSet d)
		{
			terminal[0] = d;
		}

		public DataSet getTerminal()
		{
			return terminal[0];
		}
		
		public void setTerminalAlerts(DataTable terminalAlerts)
		{
			this.terminalAlerts = terminalAlerts;
		}
		
		public DataTable getTerminalAlerts()
		{
			return terminalAlerts;
		}
		
		/**
		 * Only categories 1 to 4 are touched, so slot 0, which holds the overview data set,
		 * survives ResetPhotosToDefault.
		 */
		public void removePhoto(final int category)
		{
			if (category > 0 && category < 5)
			{
				terminal[category] = null;
				photoAvailable[category] = false;
			}
		}

		/**
		 * Categories outside 1 to 4 are ignored. photoAvailable is left as it is, because
		 * ShowProgressBar is the method that sets it.
		 */
		public void setPhoto(DataSet d, final int category)
		{
			if (category > 0 && category < 5)
			{
				terminal[category] = d;
			}
		}

		/**
		 * An index outside 0 to 4 throws ArrayIndexOutOfBoundsException. That exception is caught
		 * and printed, so the caller gets null and requests the thumbnail instead.
		 */
		public DataSet getPhoto(final int category)
		{
			try
			{
				return terminal[category];
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Callers pass categories 1 to 4 from the photo buttons, and the array has five slots.
		 */
		public boolean isAvailable(final int category)
		{
			if (photoAvailable[category])
				return true;
			else
				return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		switch (item.getItemId()) 
		{
			case R.id.menu_favorite:
				// The favorite label is "location - id" when a location is known, otherwise the id
				// alone. For example, location Main St and id ABC123 give "Main St - ABC123".
				String name = TextUtils.isEmpty(store.terminalLocation) ? store.terminalID : store.terminalLocation + " - " + store.terminalID;
				HashMap<String, Object> idsMap = new HashMap<String, Object>();
				idsMap.put("terminalid", store.terminalID);
				FavManager.addFavorite(name, TMSFavoritesManager.FAVORITE_OVERVIEW, idsMap);
				return true;
			case R.id.menu_refresh:
				// Refresh re-reads the id from the current intent and reruns both requests,
				// keeping the existing store.
				getTerminal(getIntent());
				return true;
			default:
				return super.onOptionsItemSelected(item);
		} 
	}
	
	@Override
	/*
	 * Handles the results of the edit, clone and photo screens.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled child screens change nothing here.
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}
		if (requestCode == EDIT_GI)
		{
			// A saved edit may change what is shown here, so the whole overview is requested
			// again.
			getTerminal(getIntent());
			return;
		}
		else if (requestCode == CLONE_TERMINAL)
		{
			// Cloning switches this screen to the terminal id returned by the clone screen.
			getClonedTerminal(data);
			return;
		}
		// The remaining results come from the photo screen, under either VIEW_PICTURE or
		// UPLOAD_PICTURE. That screen reports an Operation and a Category, and any operation other
		// than Upload or Delete is ignored.
		String operation = data.getStringExtra("Operation");
		int category = data.getIntExtra("Category", 0);
		
		if (operation.equals("Upload"))
		{
			ShowNewThumbnail(category);
			Toast.makeText(this, "Picture Uploaded Successfully.", Toast.LENGTH_SHORT).show();
		}
		else if (operation.equals("Delete"))
		{
			RemoveThumbnail(category);
			Toast.makeText(this, "Picture Deleted Successfully.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Restores the camera placeholder for the category and clears its stored thumbnail and
	 * availability, so the next tap takes the upload path.
	 */
	private void RemoveThumbnail(final int category)
	{
		ImageButton imgBtn = null;
		switch (category)
		{
		case 1:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_terminal);
			break;
		case 2:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_location);
			break;
		case 3:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_signage);
			break;
		case 4:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_other);
			break;
		}
		if (imgBtn != null)
		{
			imgBtn.setImageResource(R.drawable.camera);
		}
		store.removePhoto(category);
	}
	
	/**
	 * Marks the category available, shows its spinner and fetches only that thumbnail.
	 * photosToLoad is created if needed, because showTerminalPhoto reads its size once the result
	 * arrives.
	 */
	private void ShowNewThumbnail(final int category)
	{
		ShowProgressBar(category);
		if (photosToLoad == null)
		{
			photosToLoad = new ArrayList<String>();
		}
		RetrieveThumbnail(category);
	}	
	
	@Override
    public void onPause()
    {
        super.onPause();
        // Running requests are cancelled when the screen leaves the foreground.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) 
        {
            mTask.cancel(true); 
        }
        
        if (mPhotoTask != null && mPhotoTask.getStatus() == AsyncTask.Status.RUNNING)
        {
        	// Photo buttons are shown again before the photo request is cancelled, so no spinner
        	// is left covering a button.
        	ResetPhotosProgress();
        	mPhotoTask.cancel(true);
        }
        
        if (mLastCommTimeTask != null && mLastCommTimeTask.getStatus() == AsyncTask.Status.RUNNING)
        {
        	mLastCommTimeTask.cancel(true);
        }
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// An overview request cancelled by onPause is restarted from the current intent. Cancelled
		// photo and last-communication requests are not restarted here.
		if (mTask != null && mTask.isCancelled())
		{
			getTerminal(getIntent());
		}
	}
	
	/*
	 * Reads the terminal id from the intent and requests the terminal data.
	 */
	private void getTerminal(Intent intent)
	{
		// Starting from an empty id means an intent with no data goes straight to the TerminalId
		// extra.
		store.terminalID = "";
		try
		{
			// take the terminal id from the uri if one was sent
			Uri uri = intent.getData();
			if (uri != null)
			{
				store.terminalID = uri.getLastPathSegment();
				// Ids longer than eight characters are cut to their first eight and then trimmed.
				// For example, a last path segment of "ABCD1234XYZ" becomes "ABCD1234", and "AB12
				// 99" becomes "AB12". Shorter ids are kept as they are.
				if (store.terminalID.length() > 8)
				{
					store.terminalID = store.terminalID.substring(0, 8).trim();
				}
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (store.terminalID.length() == 0)
		{
			try
			{
				store.terminalID = intent.getStringExtra("TerminalId");
			}
			finally
			{	
				// The finally block runs even if reading the extra throws. When neither the URI
				// nor the extra gives an id, search opens and no request is made.
				if (TextUtils.isEmpty(store.terminalID))
				{
					onSearchRequested();
					return;
				}				
			}
		}
	
		// create the request and get the terminal's details
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("terminalID", store.terminalID);
		map.put("userID", global.getUserID());
		executeTask(map);
	}
	
	private void getClonedTerminal(Intent data)
	{
		// With null data, the previous terminal id is kept, so the current terminal is simply
		// reloaded.
		if (data != null)
		{
			store.terminalID = data.getStringExtra("TerminalId");
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("terminalID", store.terminalID);
		map.put("userID", global.getUserID());
		executeTask(map);
	}
	
	private void executeTask(HashMap<String, Object> map)
	{
		// get the terminal's details and its last communication time asynchronously
		mTask = new TerminalOverviewTask();		
		mTask.execute(map);
		mLastCommTimeTask = new TerminalLastCommTimeTask();
		mLastCommTimeTask.execute(map);
	}

	private void loadTerminalData(DataSet ds)
	{
		String lineSeparator = System.getProperty("line.separator");
		// A null data set closes the screen with a message.
		if (ds == null)
		{
			Toast.makeText(this, "No data was returned. Try again.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Tables are matched by name. Names that are not listed below are only recorded in
		// tableNames.
		DataTable alerts = null, details = null, permissions = null, photosInfo = null, immHistory = null, tTerminalOptions = null, tTerminalStatus = null, tBDay = null, tMTD = null, tAvg = null;		
		String tableNames = null;		
		Exception exception = null;
		try
		{
			Iterator<DataTable> tables = ds.getTables().iterator();
			while(tables.hasNext())
			{
				DataTable t = tables.next();
				String name = t.getTableName();
				if (name.equals("TerminalDetails"))
				{
					details = t;
				}
				else if (name.equals("DisplayPermissions"))
				{
					permissions = t;
				}
				else if (name.equals("TerminalPhotosInfo"))
				{
					photosInfo = t;
				}
				else if (name.equals("TerminalImmediateHistory"))
				{
					immHistory = t;
				}
				else if (name.equals("TerminalOptions"))
				{
					tTerminalOptions = t;
				}
				else if (name.equals("TerminalStatus"))
				{
					tTerminalStatus = t;
				}
				else if (name.equals("TerminalAlerts"))
				{
					alerts = t;
					// Alerts are also kept in the store, because the alerts screen opened from
					// onClick reads them from there.
					store.setTerminalAlerts(alerts);
				}
				else if (name.equals("BusinessDateTrans"))
				{
					tBDay = t;
				}
				else if (name.equals("MonthToDateTrans"))
				{
					tMTD = t;
				}
				else if (name.equals("AveragesTrans"))
				{
					tAvg = t;
				}				
				// Records every table name visited so far, so the crash report can show how far
				// iteration got.
				tableNames += name + "\n";
			}
		}
		catch (Exception e)
		{
			exception = e;
		}
		
		// Any failure while walking the tables logs the table names seen and the exception to
		// Crashlytics, then closes the screen.
		if (exception != null)
		{
			Toast.makeText(this, "No data was returned. Try again.", Toast.LENGTH_LONG).show();
			Crashlytics.logException( new Exception( String.format( "Terminal Over View Load Data Failed for Terminal: {0}\n List of tables it managed to loop through before failing: {1}\n The Caught Exception: {2}", store.terminalID, tableNames, exception)));
			finish();
			return;
		}
			
		// populate the display boolean objects with the data.
		DataRow drPerm = permissions.getRow(0);
		boolean isDetailsVisible = Boolean.parseBoolean(drPerm.getValue("isTerminalDetailsVisible"));
		boolean isPhotoVisible = Boolean.parseBoolean(drPerm.getValue("isTerminalPhotosInfoVisible"));
		boolean isImmHistoryVisible = Boolean.parseBoolean(drPerm.getValue("isTerminalImmediateHistoryVisible"));
		boolean isStatusVisible = Boolean.parseBoolean(drPerm.getValue("isTerminalStatusVisible"));	
		boolean isAlertsVisible = Boolean.parseBoolean(drPerm.getValue("isTerminalAlertsVisible"));
		boolean isTransStatsVisible = Boolean.parseBoolean(drPerm.getValue("isTerminalStatisticsVisible"));	
		
		TextView textTerminalAlerts = (TextView) findViewById(R.id.terminal_alerts);
		TableLayout terminal_alerts_table = (TableLayout) findViewById(R.id.terminal_alerts_table);
		// Alert descriptions are joined into one line. For example, rows "Low cash" and "Door
		// open" give "Alerts: Low cash, Door open". An empty table hides the section, just as a
		// missing one does.
		if (isAlertsVisible && alerts != null)
		{		
			ArrayList<DataRow> alertsRows = alerts.getRows();
			int alertsCount = alertsRows.size();
			int i = 0;
			StringBuilder alertsText = new StringBuilder().append("Alerts: ");
			for(DataRow row : alertsRows)
			{
				alertsText.append(row.getValue("AlertDescription"));
				i++;
				// The separator goes only between items, never after the last one.
				if (i < alertsCount)
				{
					alertsText.append(", ");
				}
			}
			
			if (i > 0)
			{
				terminal_alerts_table.setVisibility(View.VISIBLE);
				textTerminalAlerts.setText(alertsText.toString());
			}
			else
			{
				terminal_alerts_table.setVisibility(View.GONE);
			}
		}
		else
		{
			terminal_alerts_table.setVisibility(View.GONE);
		}
		
		TableLayout terminalOverviewInfoTable = (TableLayout)findViewById(R.id.terminal_overview_info);
		// populate the details view if available
		if (isDetailsVisible)
		{
			terminalOverviewInfoTable.setVisibility(View.VISIBLE);
			DataRow dr = details.getRow(0);
			// PartnerID must parse as an int, and it is stored in the application-wide Global.
			int partnerID = Integer.parseInt(dr.getValue("PartnerID"));
			global.setPartnerID(partnerID);
			
			TextView textTerminalLocation = (TextView) findViewById(R.id.terminal_id_location);
			// The location is kept in the store for child screens and the favorite label.
			store.terminalLocation = dr.getValue("LocationName");
			textTerminalLocation.setText(dr.getValue("TerminalID") + " - " + store.terminalLocation);
			
			TextView textTerminalAddress = (TextView) findViewById(R.id.terminal_address);
			String addr1 = dr.getValue("AddressLine1");
			String addr2 = dr.getValue("AddressLine2");
			String city = dr.getValue("City");
			String state = dr.getValue("StateCode");
			String zip = dr.getValue("PostalCode");
			// Two forms of the same address are built: multi-line text for display and a geo:
			// query for a maps link. Empty address lines are skipped in both. For example, "1 Main
			// St", "", "Springfield", "IL", "62701" give the display text "1 Main St", a line
			// break, "Springfield,IL 62701", and the link "geo:0,0?q=1%20Main%20St+Springfield,IL
			// 62701".
			StringBuilder addressMaps = new StringBuilder();
			StringBuilder addressList = new StringBuilder();
			addressMaps.append("geo:0,0?q=");
			if (addr1.length() > 0)
			{
				addressList.append(addr1);
				addressList.append(lineSeparator);
				addressMaps.append(Uri.encode(addr1));
				addressMaps.append('+');
			}
			if (addr2.length() > 0)
			{
				addressList.append(addr2);
				addressList.append(lineSeparator);
				addressMaps.append(Uri.encode(addr2));
				addressMaps.append('+');
			}
			addressList.append(city);
			addressList.append(',');
			addressList.append(state);
			addressList.append(' ');
			addressList.append(zip);
			addressMaps.append(Uri.encode(city));
			addressMaps.append(',');
			addressMaps.append(Uri.encode(state));
			addressMaps.append(' ');
			addressMaps.append(Uri.encode(zip));
			
			String address = addressList.toString();
			SpannableString address_string = new SpannableString(address);
			// The whole text becomes one URLSpan, and LinkMovementMethod makes a tap on it open
			// the geo URI.
			address_string.setSpan(new URLSpan(addressMaps.toString()), 0, address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textTerminalAddress.setText(address_string);
			textTerminalAddress.setMovementMethod(LinkMovementMethod.getInstance());
			
			TextView textTerminalPhone = (TextView) findViewById(R.id.terminal_phone);
			textTerminalPhone.setText(dr.getValue("PhoneNumber"));
			textTerminalPhone.setMovementMethod(LinkMovementMethod.getInstance());

			TextView textTerminalMakeModel = (TextView) findViewById(R.id.terminal_make_model);
			textTerminalMakeModel.setText(dr.getValue("MakeName") + " - " + dr.getValue("ModelName"));
			// The model id is kept for the clone option, which sends it as the Make extra.
			store.terminalModelID = dr.get("ModelID");

			TextView textTerminalSurcharge = (TextView) findViewById(R.id.terminal_surcharge_fee);
			textTerminalSurcharge.setText(dr.getValue("FinalSurchargeDesc"));
			// Amounts are formatted as currency in the device's default locale, with half-up
			// rounding.
			NumberFormat format = NumberFormat.getCurrencyInstance();
			format.setRoundingMode(RoundingMode.HALF_UP);
			String creditMarkupMax = dr.getValue("CreditMarkupMaximum");
			String creditMarkupMin = dr.getValue("CreditMarkupMinimum");
			String creditMarkupPercent = dr.getValue("CreditMarkupPercent");
			
			// A flat markup is used when CreditMarkup is present and no percent is given, and it
			// is shown as one currency amount. Otherwise a percent is shown with a cap or a floor:
			// with no minimum it reads "max or percent% Lesser", and with a minimum "min or
			// percent% Greater". For example, a maximum of 3.00 and a percent of 0.035 give "$3.00
			// or 3.50% Lesser" in a US locale.
			boolean isWithDrawOnly = (dr.getValue("CreditMarkup") != null && creditMarkupPercent == null);
			boolean pickLesser = (isWithDrawOnly || creditMarkupMin != null) ? false : true;
			double creditMarkup = isWithDrawOnly ? Double.parseDouble(dr.getValue("CreditMarkup")) : 0;

			TextView textTerminalCreditCardSurcharge = (TextView) findViewById(R.id.terminal_credit_card_surcharge_markup);
			if (isWithDrawOnly)
			{
				textTerminalCreditCardSurcharge.setText(format.format(creditMarkup));
			}
			else
			{
				double percent = Double.parseDouble(creditMarkupPercent) * 100;
				if (pickLesser)
				{
					textTerminalCreditCardSurcharge.setText(format.format(Double.parseDouble(creditMarkupMax)) + " or " + String.format(Locale.US, "%.2f", percent) + "% Lesser");
				}
				else
				{
					textTerminalCreditCardSurcharge.setText(format.format(Double.parseDouble(creditMarkupMin)) + " or " + String.format(Locale.US, "%.2f", percent) + "% Greater");
				}
			}

			TextView textTerminalStatus = (TextView) findViewById(R.id.terminal_status);
			textTerminalStatus.setText(dr.getValue("StatusName"));
			

			TextView textEmvReady = (TextView) findViewById(R.id.emvReadyOverview);
			// Anything other than "true" in any letter case shows No in red.
			Boolean emvReady = Boolean.parseBoolean(dr.getValue("EMVReady"));
			if (emvReady)
			{
				textEmvReady.setText("Yes");
				textEmvReady.setTextColor(Color.GREEN);
			}
			else
			{
				textEmvReady.setText("No");
				textEmvReady.setTextColor(Color.RED);
			}				
			
			terminalPartnerName = dr.getValue("BusinessName");
			TextView textTerminalPartner = (TextView) findViewById(R.id.terminal_partner);
			// Users whose partner id is 0 get the partner name styled as a link. The span's own
			// click handler is empty, and opening the partner hierarchy is handled by the
			// terminal_partner case of onClick. Other users see plain text on a disabled view.
			if (global.getUserPartnerID() == 0)
			{
				try
				{
					Drawable defaultBackground = getResources().getDrawable(android.R.drawable.list_selector_background);
					textTerminalPartner.setBackgroundDrawable(defaultBackground);
				}	
				catch (Exception e)
				{
					e.printStackTrace();
				}
				SpannableString partner_string = new SpannableString(terminalPartnerName);
				ClickableSpan clickSpan = new ClickableSpan()
				{
					@Override
					public void onClick(View v)
					{	
					}
				};

				partner_string.setSpan(clickSpan, 0, partner_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textTerminalPartner.setMovementMethod(LinkMovementMethod.getInstance());
				textTerminalPartner.setText(partner_string);
			}
			else
			{
				textTerminalPartner.setEnabled(false);
				textTerminalPartner.setText(terminalPartnerName);
			}
			
			TextView textTableAutoCashLoad = (TextView) findViewById(R.id.terminal_auto_cash_load);
			String autoCashLoad = dr.getValue("AutoCashLoad");
			textTableAutoCashLoad.setText(autoCashLoad);
			// Only the exact text "Enabled" turns green. Any other value is shown in red.
			if (autoCashLoad.equals("Enabled"))
			{
				textTableAutoCashLoad.setTextColor(Color.GREEN);
			}
			else
			{
				textTableAutoCashLoad.setTextColor(Color.RED);
			}
			
			TextView dfp_txt = (TextView) findViewById(R.id.terminal_dfp);
			String dfp = dr.getValue("DFP");
			dfp_txt.setText(dfp);
			// DFP follows the same rule: exactly "Enabled" is green, and everything else is red.
			if (dfp.equals("Enabled"))
			{
				dfp_txt.setTextColor(Color.GREEN);
			}
			else
			{
				dfp_txt.setTextColor(Color.RED);
			}

			
		}
		else
		{
			terminalOverviewInfoTable.setVisibility(View.GONE);
		}
		
		// show the photo rows if requested
		if (isPhotoVisible)
		{
			TableRow photoLabel = (TableRow) findViewById(R.id.terminal_photos_label);
			photoLabel.setVisibility(View.VISIBLE);
			TableRow photo = (TableRow) findViewById(R.id.terminal_photos);
			photo.setVisibility(View.VISIBLE);
			
		}
		else
		{
			TableRow photoLabel = (TableRow) findViewById(R.id.terminal_photos_label);
			photoLabel.setVisibility(View.GONE);
			TableRow photo = (TableRow) findViewById(R.id.terminal_photos);
			photo.setVisibility(View.GONE);
		}
		
		// display the immediate history and the last transaction if it is requested and available.
		if ((isImmHistoryVisible && immHistory!=null) || (isStatusVisible && tTerminalStatus!=null))
		{
			TextView txtTL = (TextView) findViewById(R.id.terminal_overview_transaction_details_label);
			txtTL.setVisibility(View.VISIBLE);
			TableLayout ltTL = (TableLayout) findViewById(R.id.terminal_overview_transaction_details);
			ltTL.setVisibility(View.VISIBLE);
			
			// retrieve the balance data, if the immediate history is shown
			TextView textTerminalBalance = (TextView) findViewById(R.id.terminal_balance);
			if (isImmHistoryVisible && immHistory != null)
			{
				DataRow dr = immHistory.getRow(0);
				try
				{
					// A cashBal that does not parse as a number shows N/A instead of ending the
					// load.
					double balance = Double.parseDouble(dr.getValue("cashBal"));
					NumberFormat currency = NumberFormat.getCurrencyInstance();
					textTerminalBalance.setText(currency.format(balance));
				}
				catch (NumberFormatException nfe)
				{
					textTerminalBalance.setText("N/A");
				}
			}
			else
			{
				textTerminalBalance.setText("N/A");
			}
			TextView textLastCommunication = (TextView) findViewById(R.id.terminal_last_communication);
			// This is reset to N/A on every load. TerminalLastCommTimeTask overwrites it when its
			// result carries a non-empty time.
			textLastCommunication.setText("N/A");
			
			if (isStatusVisible && tTerminalStatus != null)
			{
				View cTable = findViewById(R.id.terminal_overview_transaction_status);
				cTable.setVisibility(View.VISIBLE);
				
				DataRow statusRow = tTerminalStatus.getRow(0);
				TextView textTerminalLastTransaction = (TextView) findViewById(R.id.terminal_last_transaction);
				String date = statusRow.getValue("TranDtTimString");
				// An empty date shows as N/A, and that text is also what a tap on the date passes
				// to the transactions screen.
				if (date.length() == 0)
				{
					date = "N/A";
				}
				try
				{
					Drawable defaultBackground = getResources().getDrawable(android.R.drawable.list_selector_background);
					textTerminalLastTransaction.setBackgroundDrawable(defaultBackground);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The span's click handler is empty. Opening the transactions screen is handled by
				// the terminal_last_transaction case of onClick.
				SpannableString trans_dt_string = new SpannableString(date);
				ClickableSpan clickSpan = new ClickableSpan()
				{
					@Override
					public void onClick(View v)
					{	
					}
				};

				trans_dt_string.setSpan(clickSpan, 0, trans_dt_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				textTerminalLastTransaction.setMovementMethod(LinkMovementMethod.getInstance());
				textTerminalLastTransaction.setText(trans_dt_string);
				
				
				TextView lastTransactionType = (TextView) findViewById(R.id.terminal_last_transaction_type);
				lastTransactionType.setText(statusRow.getValue("TransactionType"));
				
				TextView lastTransactionSeq = (TextView) findViewById(R.id.terminal_last_transaction_seq);
				lastTransactionSeq.setText(statusRow.getValue("TranMemo").trim());
				
				TextView lastTransactionCard = (TextView) findViewById(R.id.terminal_last_transaction_card);
				String pan = statusRow.getValue("PAN");
				// Only the last four characters of the card number are shown. For example,
				// "4111111111111111" becomes "1111", and shorter values are shown unchanged.
				if (pan.length() >= 4)
				{
					pan = pan.substring(pan.length() - 4);
				}
				lastTransactionCard.setText(pan);
				
				TextView lastTransactionResponse = (TextView) findViewById(R.id.terminal_last_transaction_response);
				lastTransactionResponse.setText(statusRow.getValue("Response"));
				
				TextView lastTransactionRequested = (TextView) findViewById(R.id.terminal_last_transaction_requested);
				try
				{
					// Any failure, including a missing value, shows N/A.
					double amountDis = Double.parseDouble(statusRow.getValue("AmountDispensed"));
					NumberFormat currency = NumberFormat.getCurrencyInstance();
					lastTransactionRequested.setText(currency.format(amountDis));	
				}
				catch (Exception e)
				{
					lastTransactionRequested.setText("N/A");
				}
			}
			else
			{
				View cTable = findViewById(R.id.terminal_overview_transaction_status);
				cTable.setVisibility(View.GONE);
			}
		}
		else
		{
			TextView txtTL = (TextView) findViewById(R.id.terminal_overview_transaction_details_label);
			txtTL.setVisibility(View.GONE);
			TableLayout ltTL = (TableLayout) findViewById(R.id.terminal_overview_transaction_details);
			ltTL.setVisibility(View.GONE);
		}
		
		// setup the transaction statistics labels
		if (isTransStatsVisible)
		{
			View stats = findViewById(R.id.terminal_statistics_label);
			stats.setVisibility(View.VISIBLE);
			stats = findViewById(R.id.terminal_statistics);
			stats.setVisibility(View.VISIBLE);
			
			// Each statistics block is filled only when its table arrived. Counts are shown as
			// received, while money values are parsed, formatted as currency, and fall back to N/A
			// on failure.
			if (tBDay != null)
			{
				DataRow bday = tBDay.getRow(0);					
				
				TextView tvT = (TextView)findViewById(R.id.bday_total_app_wd);
				tvT.setText(bday.getValue("totalAppWD"));
				tvT = (TextView)findViewById(R.id.bday_total_surchg_wd);
				tvT.setText(bday.getValue("totalSchgedWD"));
				tvT = (TextView)findViewById(R.id.bday_total_app_other);
				tvT.setText(bday.getValue("totalAppOther"));
				tvT = (TextView)findViewById(R.id.bday_total_reversed);
				tvT.setText(bday.getValue("totalReversed"));
				tvT = (TextView)findViewById(R.id.bday_total_denied);
				tvT.setText(bday.getValue("totalDenied"));
				tvT = (TextView)findViewById(R.id.bday_total_trans);
				tvT.setText(bday.getValue("totalTrans"));
				
				tvT = (TextView)findViewById(R.id.bday_total_dispensed);
				try
				{
					double money = Double.parseDouble(bday.getValue("totalDispensed"));
					NumberFormat currency = NumberFormat.getCurrencyInstance();
					tvT.setText(currency.format(money));	
				}
				catch (Exception e)
				{
					e.printStackTrace();
					tvT.setText("N/A");
				}
				
				tvT = (TextView)findViewById(R.id.bday_total_surcharge);
				try
				{
					double money = Double.parseDouble(bday.getValue("totalSurcharged"));
					NumberFormat currency = NumberFormat.getCurrencyInstance();
					tvT.setText(currency.format(money));	
				}
				catch (Exception e)
				{
					e.printStackTrace();
					tvT.setText("N/A");
				}
			}
			
			if (tMTD != null)
			{
				DataRow mtd = tMTD.getRow(0);					
				
				TextView tvT = (TextView)findViewById(R.id.mtd_total_app_wd);
				tvT.setText(mtd.getValue("totalAppWD"));
				tvT = (TextView)findViewById(R.id.mtd_total_surchg_wd);
				tvT.setText(mtd.getValue("totalSchgedWD"));
				tvT = (TextView)findViewById(R.id.mtd_total_app_other);
				tvT.setText(mtd.getValue("totalAppOther"));
				tvT = (TextView)findViewById(R.id.mtd_total_approved);
				tvT.setText(mtd.getValue("totalApproved"));
				
				tvT = (TextView)findViewById(R.id.mtd_total_dispensed);
				try
				{
					double money = Double.parseDouble(mtd.getValue("totalDispensed"));
					NumberFormat currency = NumberFormat.getCurrencyInstance();
					tvT.setText(currency.format(money));	
				}
				catch (Exception e)
				{
					e.printStackTrace();
					tvT.setText("N/A");
				}
				
				tvT = (TextView)findViewById(R.id.mtd_total_surcharge);
				try
				{
					double money = Double.parseDouble(mtd.getValue("totalSurcharged"));
					NumberFormat currency = NumberFormat.getCurrencyInstance();
					tvT.setText(currency.format(money));	
				}
				catch (Exception e)
				{
					e.printStackTrace();
					tvT.setText("N/A");
				}
			}
			
			// The averages are shown exactly as the service sent them, with no parsing or
			// formatting.
			if (tAvg != null)
			{
				DataRow avg = tAvg.getRow(0);		
				TextView tvT = (TextView)findViewById(R.id.avg_dispensed_per_tran);
				tvT.setText(avg.getValue("DispensedPerTran"));
				tvT = (TextView)findViewById(R.id.avg_tran_rate_per_day);
				tvT.setText(avg.getValue("TranRatePerDay"));
				tvT = (TextView)findViewById(R.id.avg_dispensed_per_day);
				tvT.setText(avg.getValue("DispensedPerDay"));
				tvT = (TextView)findViewById(R.id.avg_surcharged_per_day);
				tvT.setText(avg.getValue("SurchargedPerDay"));
				tvT = (TextView)findViewById(R.id.avg_days_cash_load);
				tvT.setText(avg.getValue("DaysUntilCashLoad"));
			}
			
		}
		else
		{
			View statisticsLabel = findViewById(R.id.terminal_statistics_label);
			statisticsLabel.setVisibility(View.GONE);
			View statisticsTable = findViewById(R.id.terminal_statistics);
			statisticsTable.setVisibility(View.GONE);
		}

		// add the options to the options list
		Button options = (Button) findViewById(R.id.terminal_options_label);
		// Without a TerminalOptions table, the options button is hidden.
		if (tTerminalOptions == null)
		{
			options.setText(getString(R.string.terminal_options_none));
			options.setVisibility(View.GONE);
		}
		else
		{
			options.setText(getString(R.string.terminal_options));
			options.setVisibility(View.VISIBLE);
			
			ArrayList<TMSOverviewOption> optionsList = new ArrayList<TMSOverviewOption>();
			ArrayList<DataRow> terminalOptionRows = tTerminalOptions.getRows();
			
			// Each row's MenuItemID must parse as an int. That id later selects the screen opened
			// from the options dialog.
			for(int i = 0; i < terminalOptionRows.size(); i++)
			{
				DataRow row = terminalOptionRows.get(i);
				String text = row.getValue("Text");
				int id = Integer.parseInt(row.getValue("MenuItemID"));
				TMSOverviewOption option = new TMSOverviewOption(id, text);
				optionsList.add(option);
			}
			optionsAdapter = new OptionsListAdapter(this, R.layout.simple_list_item, android.R.id.text1, optionsList);
		}
		
		// reset all places where photos should be
		ResetPhotosToDefault();
		
		View photos = findViewById(R.id.terminal_photos);
		if (isPhotoVisible)
		{
			photos.setVisibility(View.VISIBLE);
		}
		else
		{
			photos.setVisibility(View.GONE);
		}
		
		// Each listed category is marked available and gets a spinner, then its id joins the
		// queue. loadTerminalPhoto starts the chain that fetches the queued thumbnails one at a
		// time.
		if (isPhotoVisible && photosInfo != null)
		{
			photosToLoad = new ArrayList<String>();
			
			ArrayList<DataRow> photoRows = photosInfo.getRows();
			for(DataRow row : photoRows)
			{
				int categoryId = Integer.parseInt(row.getValue("photoCategoryID"));
				ShowProgressBar(categoryId);
				photosToLoad.add(row.getValue("photoCategoryID"));
			}
			
			loadTerminalPhoto();
		}
	}
	
	/**
	 * Shows each option's text in a simple_list_item row. A ViewHolder stored as the row's tag
	 * lets recycled rows skip the findViewById lookup.
	 */
	private class OptionsListAdapter extends ArrayAdapter<TMSOverviewOption>
	{
		private LayoutInflater mInflater;
		

		public OptionsListAdapter(Context context, int resource, int textViewResourceId, List<TMSOverviewOption> objects)
		{
			super(context, resource, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			final TMSOverviewOption option = getItem(position);

			final ViewHolder holder;

			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.simple_list_item, null);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(option.text);

			return convertView;
		}

		class ViewHolder
		{
			TextView text;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// This is a managed dialog: the Activity calls this method the first time
		// showDialog(OPTIONS_MENU) runs and reuses the result after that.
		switch (id)
		{
		case OPTIONS_MENU:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true);
			builder.setTitle(getString(R.string.terminal_options));
			
			builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The chosen row's option id, taken from MenuItemID, picks the screen to open.
					// Every screen receives the terminal id and location.
					TMSOverviewOption option = (TMSOverviewOption) optionsAdapter.getItem(which);
					Intent intent;
					switch (option.id)
					{
					case 2:
						// MASTER KEYS
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalMasterKeys.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 3:
						// GENERAL INFORMATION
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalGeneralInfo.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						// General info is opened with EDIT_GI, so a saved edit reloads this
						// overview.
						startActivityForResult(intent, EDIT_GI);
						break;
					case 4:
						// SETTLEMENT
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalSettlementDetails.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 5:
						// CASH MANAGEMENT
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalCashManagement.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 6:
						// CONTACTS
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalContacts.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 7:
						// CONFIGURATION
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalConfigurationDetails.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 8:
						// DISPUTES
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalDisputes.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 9:
						// NOTES
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalNotes.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					case 10:
						// CLONE TERMS
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalClone.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						// The model id is sent under the Make key. CLONE_TERMINAL makes
						// onActivityResult load the new terminal when the clone screen returns.
						intent.putExtra("Make", store.terminalModelID);
						startActivityForResult(intent, CLONE_TERMINAL);
						break;
					case 11:
						// TRANSACTIONS
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(TerminalOverview.this, TerminalTransactions.class);
						intent.putExtra("TerminalId", store.terminalID);
						intent.putExtra("Location", store.terminalLocation);
						startActivity(intent);
						break;
					default:
						// Any other id shows the option's text in a not-available message.
						Toast.makeText(TerminalOverview.this, "Options not available in this version - " + option.text, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}
		
	private void ResetPhotosToDefault()
	{
		// Walks categories 1 to 4, clearing each store slot and its availability flag, and shows
		// the camera icon with no spinner.
		for(int i = 1; i < 5; i++)
		{
			ImageButton imgBtn = null;
			ProgressBar progress = null;
			store.removePhoto(i);
			switch (i)
			{
			case 1:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_terminal);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_terminal_progress);
				break;
			case 2:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_location);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_location_progress);
				break;
			case 3:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_signage);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_signage_progress);
				break;
			case 4:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_other);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_other_progress);
				break;
			}
			
			if (imgBtn != null && progress != null)
			{
				imgBtn.setVisibility(View.VISIBLE);
				imgBtn.setImageResource(R.drawable.camera);
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	private void ResetPhotosProgress()
	{
		// Unlike ResetPhotosToDefault, this keeps the store and whatever image each button already
		// shows. It only swaps spinners back to buttons, and onPause calls it before cancelling
		// the photo request.
		for(int i = 1; i < 5; i++)
		{
			ImageButton imgBtn = null;
			ProgressBar progress = null;
			switch (i)
			{
			case 1:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_terminal);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_terminal_progress);
				break;
			case 2:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_location);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_location_progress);
				break;
			case 3:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_signage);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_signage_progress);
				break;
			case 4:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_other);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_other_progress);
				break;
			}
			
			if (imgBtn != null && progress != null)
			{
				imgBtn.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	private void ShowProgressBar(final int category)
	{
		ImageButton imgBtn = null;
		ProgressBar progress = null;
		// Marks the category as having a picture on the server. The catch absorbs indices outside
		// 0 to 4, and such categories match no case below, so no view changes.
		try
		{
			store.photoAvailable[category] = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		switch (category)
		{
		case 1:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_terminal);
			progress = (ProgressBar) findViewById(R.id.terminal_photo_terminal_progress);
			break;
		case 2:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_location);
			progress = (ProgressBar) findViewById(R.id.terminal_photo_location_progress);
			break;
		case 3:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_signage);
			progress = (ProgressBar) findViewById(R.id.terminal_photo_signage_progress);
			break;
		case 4:
			imgBtn = (ImageButton) findViewById(R.id.terminal_photo_other);
			progress = (ProgressBar) findViewById(R.id.terminal_photo_other_progress);
			break;
		}
		
		if (imgBtn != null && progress != null)
		{
			imgBtn.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadTerminalPhoto()
	{
		// Takes the next category off the queue, so it expects a non-empty queue. A cached
		// thumbnail is drawn directly, otherwise a request is sent, and either way
		// showTerminalPhoto continues with the rest of the queue.
		int typeID = Integer.parseInt(photosToLoad.remove(0));
		DataSet terminalPhoto = store.getPhoto(typeID);
		if (terminalPhoto == null)
		{
			RetrieveThumbnail(typeID);
		}
		else
		{
			showTerminalPhoto(terminalPhoto);
		}		
	}
	
	private void RetrieveThumbnail(final int category)
	{
		// The user id is sent here as a string, whereas the overview request sends the value
		// exactly as getUserID returns it.
		String userID = Integer.toString(global.getUserID());
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("terminalID", store.terminalID);
		params.put("photoCategoryID", category);
		params.put("getThumbnail", true);
		params.put("userID", userID);
		
		// Only one photo request is started at a time, because the next one is sent from
		// showTerminalPhoto after the previous result arrives.
		mPhotoTask = new TerminalPhotosTask();
		mPhotoTask.execute(params);
	}
	
	private void showTerminalPhoto(DataSet ds)
	{
		// A null result skips drawing but still moves on to the next queued category, so one
		// failed fetch does not stop the others.
		if (ds != null)
		{
			// The first row of the first table carries the base64 photo and its category, and the
			// category decides which button gets the image.
			DataTable croppedPhoto = ds.getTable(0);
			DataRow croppedRow = croppedPhoto.getRow(0);
			String photo = croppedRow.getValue("photo");
			int categoryID = Integer.parseInt(croppedRow.getValue("photoCategoryID"));
			byte[] decodedString = Base64.decode(photo);
			// The data set is cached under its category, so a later loadTerminalPhoto for the same
			// category draws it without a request.
			store.setPhoto(ds, categoryID);
			
			ImageButton imgBtn = null;
			ProgressBar progress = null;
			
			switch (categoryID)
			{
			case 1:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_terminal);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_terminal_progress);
				break;
			case 2:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_location);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_location_progress);
				break;
			case 3:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_signage);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_signage_progress);
				break;
			case 4:
				imgBtn = (ImageButton) findViewById(R.id.terminal_photo_other);
				progress = (ProgressBar) findViewById(R.id.terminal_photo_other_progress);
				break;
			}
			
			if (imgBtn != null && progress != null)
			{
				imgBtn.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
				imgBtn.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
		}
		// This check runs after every result, including one started by ShowNewThumbnail.
		// photosToLoad must be non-null here, which both loadTerminalData and ShowNewThumbnail
		// ensure.
		if (photosToLoad.size() > 0)
		{
			loadTerminalPhoto();
		}
	}
		
	private class TerminalOverviewTask extends AsyncDataSetRequest
	{
		public TerminalOverviewTask()
		{
			// Fetches the overview data set through the named request
			// GetTerminalOverviewDetailsAndStatistics. Dialog id 1000 is shared with
			// TerminalLastCommTimeTask.
			super(TerminalOverview.this, "GetTerminalOverviewDetailsAndStatistics");
		}

		@Override
		protected void onPreExecute()
		{
			showDialog(1000);
		}
		
		@Override
        protected void onCancelled() 
        {
			removeDialog(1000);
            super.onCancelled(); 
        }
		
		@Override
		protected void onPostExecute(final DataSet ds)
		{
			removeDialog(1000);
			// A null result closes the screen with a message.
			if (ds == null)
			{
				Toast.makeText(TerminalOverview.this, "No data was returned. Try again.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// The layout is set only now, replacing whatever was shown. The data set goes into
			// slot 0 before loadTerminalData runs, so a configuration change after this point
			// retains it.
			TerminalOverview.this.setContentView(R.layout.terminal_overview_and_statistics);
			store.setTerminal(ds);
			loadTerminalData(ds);			
		}
	}
	
	private class TerminalLastCommTimeTask extends AsyncDataSetRequest
	{
		public TerminalLastCommTimeTask()
		{
			// Fills only the last communication text.
			super(TerminalOverview.this, "GetTerminalLastCommunicationTime");
		}

		@Override
		protected void onPreExecute()
		{
			showDialog(1000);
		}
		
		@Override
        protected void onCancelled() 
        {
			removeDialog(1000);
            super.onCancelled(); 
        }
		
		@Override
		protected void onPostExecute(final DataSet ds)
		{
			removeDialog(1000);
			// Each missing level, whether data set, table, row or a blank value, leaves the text
			// as loadTerminalData or the layout left it.
			if (ds == null)
			{
				return;
			}
			
			DataTable dtDetails = ds.getTable(0);
			if (dtDetails == null)
			{
				return;
			}
			
			DataRow dr = dtDetails.getRow(0);
			if (dr == null)
			{
				return;
			}
			
			String lastComm = dr.getValue("LastCommunicationTime");
			if (lastComm == null || lastComm.isEmpty())
			{
				return;
			}
			
			TextView textLastCommunication = (TextView) findViewById(R.id.terminal_last_communication);
			textLastCommunication.setText(lastComm);			
		}
	}
	
	private class TerminalPhotosTask extends AsyncDataSetRequest
	{

		public TerminalPhotosTask()
		{
			// Each result goes to showTerminalPhoto, which draws it and starts the next queued
			// request, so the photo requests run one after another.
			super(TerminalOverview.this, "GetTerminalPhoto");
		}

		@Override
		protected synchronized void onPostExecute(final DataSet ds)
		{
			showTerminalPhoto(ds);
		}
	}
}
