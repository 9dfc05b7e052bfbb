/*
 * Runs the app's main screen: onCreate reads popup and privacy-policy settings cached in shared
 * preferences, may show a web-view dialog for each, and starts background SOAP calls that refresh
 * those cached settings. At the same time it queues HTTP requests for the user's unacknowledged
 * notifications and for a system status message. Notifications are shown one at a time in a single
 * dialog, each is acknowledged on the server before the next is fetched, and the menu is reloaded
 * when the list runs out. Menu loading goes from getMainMenu through MainMenuTask to
 * createMenuEntries, which flattens server tables into group headers and items for
 * MenuListAdapter. The adapter and user ID are static, so a later instance for the same user
 * reuses the menu without a request, and clicks dispatch on the entry id to other activities.
 */
package com.lanleto.tms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;
import com.lanleto.tms.alerts.TMSAlerts;
import com.lanleto.tms.common.TMSMainMenuEntry;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.errorcodes.TerminalErrorCodes_Make;
import com.lanleto.tms.reports.ACHSummary;
import com.lanleto.tms.reports.TerminalRecentTransactions;
import com.lanleto.tms.reports.TerminalStatus;
import com.lanleto.tms.reports.TransSummary;
import com.lanleto.tms.terminals.TerminalBindKeys;
import com.lanleto.tms.terminals.TerminalCashManagement;
import com.lanleto.tms.terminals.TerminalClone;
import com.lanleto.tms.terminals.TerminalConfigurationDetails;
import com.lanleto.tms.terminals.TerminalGeneralInfo;
import com.lanleto.tms.terminals.TerminalLocatorPrivate;
import com.lanleto.tms.terminals.TerminalOverview;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

/**
 * TMS Main Menu Activity. Lists the menu entries available to the current
 * user and shows popups, notifications and system status messages.
 */
public class MainMenu extends TrackedListActivity {

	/**
	 * Request code handled in onActivityResult, where a RESULT_OK return reloads the menu.
	 */
	static final int SHOWINGPOPUP = 100;

	/**
	 * Static so it outlives this activity instance; onCreate and onResume compare it with the
	 * global user ID to decide whether the cached adapter still belongs to the logged-in user.
	 */
	private static int currentUserID;
	/**
	 * Set by createMenuEntries and reused by a later onCreate when the user ID has not changed,
	 * which skips the network request for the menu.
	 */
	private static ListAdapter adapter;
	/**
	 * Replaced with a new list on each createMenuEntries call and handed to the adapter as its
	 * backing list.
	 */
	private ArrayList<TMSMainMenuEntry> menuEntries;

	/**
	 * Dialog id passed to showDialog and removeDialog by MainMenuTask; onCreateDialog builds the
	 * loading dialog for it.
	 */
	public static final int DIALOG_PROGRESS = 1000;

	/**
	 * Assigned in MenuListAdapter's constructor and used by its getView, so it is only valid once
	 * an adapter has been created.
	 */
	private LayoutInflater mInflater;
	private Global global;
	/**
	 * Holds the last task started by getMainMenu; each call replaces the reference with a new
	 * task.
	 */
	private MainMenuTask mTask;

	/**
	 * Getting the web service URI
	 */
	public String URL;

	/**
	 * SOAP namespace shared by both settings requests and the PropertyInfo objects built in the
	 * two task runners.
	 */
	public String NAMESPACE = "http://dev-web.example:30000/MobileAppWs/PhoneApp.asmx/";
	public String SOAP_ACTION = "https://www.vendor.example/TMS/GetPopupSettings";
	public String METHOD_NAME = "GetPopupSettings";

	/**
	 * Action and method name for the privacy-policy settings call made by
	 * UserPrivacyPolicyTaskRunner.
	 */
	public String SOAP_ACTION_PRIVACY_POLICY = "https://www.vendor.example/TMS/GetPrivacyPolicySettings";
	public String METHOD_NAME_PRIVACY_POLICY = "GetPrivacyPolicySettings";

	/**
	 * Receives the text of the latest SOAP response from either task runner, written on a
	 * background thread.
	 */
	public String results;

	/**
	 * These string fields mirror shared-preference keys: onCreate loads them, the task runners
	 * overwrite them with server values, and the dialog Ok handlers store the date keys.
	 */
	public String showPopup;
	public String showDate;
	public String popupImagePath;
	private SharedPreferences prefs;
	public String showPrivacyPolicyPopup;
	public String privacyPolicyPath;
	public String privacyPolicyshowDate;
	public String status;

	/**
	 * Both base URLs come from string resources in onCreate and are concatenated with endpoint
	 * paths in the request methods.
	 */
	public String BASE_NOTIFICATION_URL;
	public String BASE_MANAGEMENT_API;

	/**
	 * One Volley queue carries the notification list, notification detail, acknowledgement and
	 * system status requests; responses are delivered on the main thread.
	 */
	RequestQueue notificationsQueue;
	/**
	 * Set to true only when the notification list response is non-empty.
	 */
	Boolean hasUnacknowledgedNotifications = false;
	/**
	 * ID of the notification at the head of requiredNotifications, saved so
	 * notificationAcknowledged can build its URL; -1 until the first one is parsed.
	 */
	int currentNotificationID = -1;
	/**
	 * Works as a queue: index 0 is the notification on screen, and a successful acknowledgement
	 * removes it.
	 */
	JSONArray requiredNotifications;
	JSONObject systemStatus;
	/**
	 * The notification dialog and its web view are created once and reused, so later notifications
	 * only reload the page inside the open dialog.
	 */
	AlertDialog notificationDialog = null;
	WebView notificationWebView = null;
	/**
	 * Same lazy, created-once pair for the system status message, kept apart from the notification
	 * pair so both dialogs can exist together.
	 */
	AlertDialog statusDialog = null;
	WebView statusWebView = null;

	public WebView webView = null;
	public String Url = null;

	/**
	 * When this Activity is first started Create the UI with the menu options.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView call; Android throws if a window feature is
		// requested after content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/**
		 * Get our global data store
		 */
		global = (Global) getApplication();
		// Records this activity class as the current one in the application-wide store.
		global.setCurrentClass(MainMenu.class);

		setContentView(R.layout.main_menu_v2);

		URL = getResources().getString(R.string.web_uri);
		BASE_NOTIFICATION_URL = getResources().getString(R.string.baseNotificationUrl);
		BASE_MANAGEMENT_API = getResources().getString(R.string.baseManagementAPI);

		// The queue must exist before checkForRequiredNotifications and checkSystemStatus below
		// add requests to it.
		notificationsQueue = Volley.newRequestQueue(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit();
		// Values come from the previous settings fetch, and an absent key yields an empty string;
		// the task runners started below refresh them later, so the decisions here use what was
		// cached earlier.
		popupImagePath = prefs.getString("popupImagePath", "");
		showPrivacyPolicyPopup = prefs.getString("showPrivacyPolicyPopup", "");
		privacyPolicyPath = prefs.getString("privacyPolicyPath", "");
		showPopup = prefs.getString("showPopup", "");
		showDate = prefs.getString("showDate", "");
		privacyPolicyshowDate = prefs.getString("privacyPolicyshowDate", "");

		// Today's date in the same MM/dd/yyyy form the popup's Ok handler stores as showDate, so
		// comparing the two strings tells whether the popup was already dismissed today.
		SimpleDateFormat dateformatJava = new SimpleDateFormat("MM/dd/yyyy");
		Date date = new Date();
		String dateString = dateformatJava.format(date);

		// Once-a-day rule: when the popup is enabled and a dismissal date exists, dateDifference
		// returns "false" if that date equals today, so a popup dismissed earlier today stays
		// hidden and one dismissed on an earlier day shows again.
		if (showPopup != null && showPopup.equals("true")) {

			if (showDate != null && !showDate.isEmpty()) {
				// check the difference of two dates
				showPopup = dateDifference(showDate, dateString);
			} else {
				// No stored dismissal date means the popup has never been closed with Ok, so it is
				// shown.
				showPopup = "true";
			}

		}

		// showPopup is never null here because its preference default is an empty string; any
		// value other than "true" skips the popup.
		if (showPopup.equals("true")) {

			// The settings fetch runs in the background while the popup opens at once with the
			// cached image path, so a newly fetched path is only stored for later use.
			UserMessageTaskRunner userMessageTask = new UserMessageTaskRunner();
			userMessageTask.execute();
			showPopup(popupImagePath);
			// Leaves the web-view layout behind the dialog; the popup's Ok handler switches back
			// to the main menu layout.
			setContentView(R.layout.webview_usermessage);

		}

		// The privacy policy shows only while privacyPolicyshowDate is empty; its Ok handler
		// stores a date, which keeps the dialog from appearing on later launches.
		if (showPrivacyPolicyPopup != null && showPrivacyPolicyPopup.equals("true")
				&& privacyPolicyshowDate.equals("")) {
			UserPrivacyPolicyTaskRunner privacyPolicyTask = new UserPrivacyPolicyTaskRunner();
			privacyPolicyTask.execute();
			showPrivacyPolicyPopup(privacyPolicyPath);

		}

		// Both checks are asynchronous, so their responses can arrive in either order, and each
		// can replace the content view when it shows a dialog.
		checkForRequiredNotifications();

		checkSystemStatus();

		// A new menu is requested when nothing is cached or a different user is logged in; while
		// the daily popup is open the request is left to the popup's Ok handler.
		if (adapter == null || currentUserID != global.getUserID()) {
			currentUserID = global.getUserID();

			if (!showPopup.equals("true"))
				getMainMenu();

		} else {
			// Same user with a cached adapter: the list is shown again without contacting the
			// server.
			currentUserID = global.getUserID();
			setListAdapter(adapter);
		}
	}

	/*
	 * This method is responsible to check have any unacknowledged notifications
	 * for the logged in user. If there are any, shows up a dialog from where
	 * the user can accept and read the message of the notification.
	 */
	protected void checkForRequiredNotifications() {
		// Builds the list URL as the notification base plus "/list/" and the fixed number 1.
		String notificationEndpointUrl = BASE_NOTIFICATION_URL + "/list/" + 1;

		JsonArrayRequest notificationsRequest = new JsonArrayRequest(notificationEndpointUrl,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray notifications) {

						// An empty array changes no state and shows no dialog; request errors are
						// ignored by the empty error listener below.
						if (notifications.length() > 0) {
							requiredNotifications = notifications;
							hasUnacknowledgedNotifications = true;
							processRequiredNotifications();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			public Map getHeaders() throws AuthFailureError {

				Map headers = new HashMap();
				headers.put("Content-Type", "application/json");
				headers.put("Accept-Language", "application/json");
				headers.put("Authorization", global.getAuthenticationToken());

				return headers;
			}

		};
		notificationsQueue.add(notificationsRequest);
	}

	/*
	 * This method is responsible to check system status message, if the
	 * message exists for the user, show up to the user
	 */
	protected void checkSystemStatus() {
		// The path is appended with no separator, so the management base URL resource must already
		// end with one.
		String notificationEndpointUrl = BASE_MANAGEMENT_API + "systemstatus";

		JsonObjectRequest jsonRequest = new JsonObjectRequest(
				com.android.volley.Request.Method.GET, notificationEndpointUrl,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Any non-null object is handed on; if it lacks Message or Priority,
						// displaySystemStatus returns without showing anything.
						systemStatus =  response;
						if (systemStatus != null){
							displaySystemStatus(systemStatus);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {

			@Override
			public Map getHeaders() throws AuthFailureError {
				Map headers = new HashMap();
				headers.put("Authorization", global.getAuthenticationToken());
				return headers;
			}
		};

		notificationsQueue.add(jsonRequest);
	}

	/*
	 * This method is reposnsible to process all required notifications for the
	 * user. When there is no more unacknowledged notification, returns to main
	 * menu
	 */
	protected void processRequiredNotifications() {
		// End of the notification queue: this branch is reached only after a successful
		// acknowledgement removed the last entry, so notificationDialog was created and can be
		// dismissed before the menu is loaded.
		if (requiredNotifications == null || requiredNotifications.length() <= 0) {
			if (notificationDialog.isShowing()) {
				notificationDialog.setCancelable(true);
				notificationDialog.dismiss();
			}
			getMainMenu();
			setContentView(R.layout.main_menu_v2);
			return;
		}
		String notificationEndpointUrl = "";
		// Stays true if the head entry has no integer ID, in which case no detail request is sent
		// and any open dialog is left as it is.
		boolean skipRequest = true;
		try {
			// Always reads the head entry; because acknowledgements remove index 0, IDs are
			// handled in array order, e.g. [7, 9] fetches 7, acknowledges it, then fetches 9, and
			// after its acknowledgement the menu loads.
			JSONObject notification = requiredNotifications.getJSONObject(0);
			currentNotificationID = notification.getInt("ID");
			// The detail URL is base plus "/" plus the ID, and the same ID is kept for the
			// acknowledgement call.
			notificationEndpointUrl = BASE_NOTIFICATION_URL + "/" + currentNotificationID;
			skipRequest = false;
		} catch (JSONException e) {
			skipRequest = true;
			e.printStackTrace();
		}

		// The request object is built in both cases but queued only when an ID was parsed.
		JsonObjectRequest notificationRequest = new JsonObjectRequest(
				com.android.volley.Request.Method.GET, notificationEndpointUrl,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						displayRequiredNotification(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {

			@Override
			public Map getHeaders() throws AuthFailureError {
				Map headers = new HashMap();
				headers.put("Content-Type", "application/json");
				headers.put("Accept-Language", "application/json");
				headers.put("Authorization", global.getAuthenticationToken());
				return headers;
			}
		};
		if (!skipRequest) {
			notificationsQueue.add(notificationRequest);
		}

	}

	/*
	 * This method is responsible to get the message for the system status and
	 * display it to the user in a dialog with web view
	 */
	protected void displaySystemStatus(JSONObject systemStatus){
		//If there is no message, just return
		if(systemStatus == null){
			return;
		}

		String html = "";
		int priority;
		try {
			// Message and Priority are both required; getInt throws when Priority is missing or
			// not numeric, and the catch below then returns without a dialog.
			html = systemStatus.getString("Message");
			priority = systemStatus.getInt("Priority");
			// Priorities 1, 2 and 3 wrap the message in a full-width white-on-colour banner whose
			// negative margins offset the page's default body margin; any other priority leaves
			// the HTML unwrapped.
			switch(priority){
				case 1:
					html = "<div style=\"background-color: rgb(204,50,40); width: 100%; text-align: center; color: #ffffff; padding:10px; margin-left: -8px; margin-top: -8px;\">" + html + "</div>";
					break;
				case 2:
					html = "<div style=\"background-color: rgb(219,123,43); width: 100%; text-align: center; color: #ffffff; padding:10px; margin-left: -8px; margin-top: -8px;\">" + html + "</div>";
					break;
				case 3:
					html = "<div style=\"background-color: rgb(52,152,219); width: 100%; text-align: center; color: #ffffff; padding:10px; margin-left: -8px; margin-top: -8px;\">" + html + "</div>";
					break;
				default:
					break;
			}
		} catch (JSONException e) {
			html = "";
			e.printStackTrace();
			return;
		}
		// First use only: inflates the web-view layout, takes its WebView at a fixed 200 by 350
		// size, and detaches it from its parent, since a view that still has a parent cannot be
		// set as a dialog's content.
		if (statusWebView == null){
			setContentView(R.layout.webview_usermessage);

			statusWebView = (WebView) findViewById(R.id.webview_usermessage);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 350);
			params.setMargins(20, 100, 20, 20);
			statusWebView.setLayoutParams(params);

			ViewGroup vg = (ViewGroup) (statusWebView.getParent());
			if (vg != null)
				vg.removeView(statusWebView);

		}
		// With a null MIME type the WebView treats the string as text/html.
		statusWebView.loadData(html, null, null);

		// The dialog is built and shown once; later calls only reload the page in the existing web
		// view and do not show the dialog again.
		if (statusDialog == null){

			// Not cancelable, so back or an outside touch cannot close it; the Ok button is the
			// only way out.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false);

			alertDialogBuilder.setView(statusWebView);
			alertDialogBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			statusDialog = alertDialogBuilder.create();
			statusDialog.show();

			// The button must be fetched after show(), because getButton returns null before that;
			// setting its own listener replaces AlertDialog's automatic dismissal, so the handler
			// dismisses, reloads the menu and restores the menu layout itself.
			Button b = statusDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (statusDialog.isShowing()) {
						statusDialog.setCancelable(true);
						statusDialog.dismiss();
					}
					getMainMenu();
					setContentView(R.layout.main_menu_v2);
					return;
				}
			});
		}

	}

	/*
	 * This Method is responsible to get the notification message for the user
	 * from back-end and displays it in the notification dialog box
	 */
	protected void displayRequiredNotification(JSONObject notification) {

		String html = "";
		try {
			// A missing NotificationHtml leaves an empty page, but the dialog still opens and can
			// be acknowledged.
			html = notification.getString("NotificationHtml");
		} catch (JSONException e) {
			html = "";
			e.printStackTrace();
		}
		// Same one-time web-view setup as the status dialog, with a separate view so each dialog
		// has its own content.
		if (notificationWebView == null) {
			setContentView(R.layout.webview_usermessage);

			notificationWebView = (WebView) findViewById(R.id.webview_usermessage);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 350);
			params.setMargins(20, 100, 20, 20);
			notificationWebView.setLayoutParams(params);

			ViewGroup vg = (ViewGroup) (notificationWebView.getParent());
			if (vg != null)
				vg.removeView(notificationWebView);

		}

		notificationWebView.loadData(html, null, null);

		// Built once; while the queue is processed the dialog stays open and each next
		// notification is loaded into the same web view.
		if (notificationDialog == null) {

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this).setCancelable(false);

			alertDialogBuilder.setView(notificationWebView);
			alertDialogBuilder.setPositiveButton("Acknowledge",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			notificationDialog = alertDialogBuilder.create();
			notificationDialog.show();
			// Replacing the button listener after show() keeps Acknowledge from closing the
			// dialog, so it stays up while the acknowledgement request runs.
			Button b = notificationDialog
					.getButton(DialogInterface.BUTTON_POSITIVE);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notificationAcknowledged();
				}
			});
		}

	}

	/*
	 * This method is responsible to call the back-end acknowledgment end point
	 * for the current notification
	 */
	void notificationAcknowledged() {
		// POSTs with no body to the base URL plus "/acknowledge/" and the ID saved by
		// processRequiredNotifications.
		String notificationEndpointUrl = BASE_NOTIFICATION_URL
				+ "/acknowledge/" + currentNotificationID;

		StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST,
				notificationEndpointUrl,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Only a body of "true", ignoring case, moves on; any other answer leaves
						// the same notification open so the user can press Acknowledge again.
						if (!response.equalsIgnoreCase("true"))
							return;
						// Removes the acknowledged head entry and runs
						// processRequiredNotifications again, which fetches the next notification
						// or, when none remain, closes the dialog and loads the menu.
						if (requiredNotifications.length() > 0) {
							requiredNotifications.remove(0);
						} else {
							return;
						}
						processRequiredNotifications();
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or HTTP error the dialog is closed and the menu loaded; the
						// remaining notifications are not shown again in this activity instance.
						if (notificationDialog.isShowing()) {
							notificationDialog.setCancelable(true);
							notificationDialog.dismiss();
						}
						getMainMenu();
						setContentView(R.layout.main_menu_v2);
					}
				}) {

			@Override
			public Map getHeaders() throws AuthFailureError {
				Map headers = new HashMap();
				headers.put("Content-Type", "application/json");
				headers.put("Accept-Language", "application/json");
				headers.put("Authorization", global.getAuthenticationToken());
				return headers;
			}
		};
		notificationsQueue.add(postRequest);

	}

	// yesterday's date formatted as MM/dd/yyyy

	private String getYesterdayDateString() {
		// Calendar.add rolls month and year as needed, so on the first day of a month the result
		// is the last day of the previous month.
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return dateFormat.format(cal.getTime());
	}

	public String dateDifference(String showDate, String dateString) {
		// Reads the showPopup field rather than a parameter; onCreate calls this only when the
		// field is "true", so the outcome there rests on the date comparison, and both strings
		// must use the same format for equality to mean the same day.
		if (showPopup.equals("false"))
			return "false";
		else if (showDate.equals(dateString))
			return "false";
		else
			return "true";

	}

	/**
	 * Inflates the side menu whose refresh item is handled in onMenuItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sidemenu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Refresh starts a new menu request through the same path as the list's Reload entry.
		case R.id.menu_refresh:
			getMainMenu();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Callback for when a key is pressed down
	 * 
	 * As a result pressing back will close the app.
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with the exit transition, and returning true keeps the
		// default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Helper.callOverridePendingTransitionForExit(this);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called when this activity is resumed
	 * 
	 * Reloads the menu if the logged-in user changed
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// onCreate has already synced the static ID, so this reload fires only when a different
		// user logged in while the activity was in the background.
		if (currentUserID != global.getUserID()) {
			currentUserID = global.getUserID();
			getMainMenu();
		}
	}

	/**
	 * Triggers an asynchronous task populate the menu options in the UI.
	 */
	protected void getMainMenu() {
		/**
		 * Converting the current user ID to an string for the request
		 */
		String userID = Integer.toString(global.getUserID());

		/**
		 * Building a Map of query parameters
		 */
		Map queryValues = new HashMap();
		// The map with the user ID as a string is the argument passed to the task's execute.
		queryValues.put("userID", userID);

		/**
		 * Starting the task, which shows the loading dialog
		 */
		mTask = new MainMenuTask(this);
		// MainMenuTask shows the loading dialog first and, when done, passes its DataSet to
		// createMenuEntries on the main thread.
		mTask.execute(queryValues);
	}

	protected void createMenuEntries(DataSet resultSet) {
		// A fresh list each time, so an adapter created earlier keeps its own old list.
		menuEntries = new ArrayList<TMSMainMenuEntry>();

		DataTable menu = null;
		DataTable shortcuts = null;
		DataTable quickReports = null;
		DataTable tools = null;

		// A null result finds no tables, leaving only the Tools header and the three fixed entries
		// added at the end.
		if (resultSet != null)
			for (DataTable table : resultSet.getTables()) {
				String name = table.getTableName();

				// Tables are matched by exact name; other names are ignored, and a repeated name
				// keeps the last table seen.
				if (name.equals("Menu"))
					menu = table;
				else if (name.equals("Shortcuts"))
					shortcuts = table;
				else if (name.equals("QuickReports"))
					quickReports = table;
				else if (name.equals("Tools"))
					tools = table;
			}

		// Menu rows get no header; each MenuItemID is trimmed and parsed as an int, and a
		// non-numeric value throws NumberFormatException, which nothing in this method catches.
		if (menu != null)
			for (DataRow row : menu.getRows())
				addMenuEntry(Integer.parseInt(row.get("MenuItemID").trim()));

		// Headers are added only for tables that exist, so an existing but empty table still shows
		// its header.
		if (shortcuts != null) {
			addMenuGroup(1);

			for (DataRow row : shortcuts.getRows())
				addMenuEntry(Integer.parseInt(row.get("MenuItemID").trim()));
		}

		if (quickReports != null) {
			addMenuGroup(2);

			for (DataRow row : quickReports.getRows())
				addMenuEntry(Integer.parseInt(row.get("MenuItemID").trim()));
		}

		// The Tools header is unconditional because the fixed entries below always follow it; e.g.
		// Menu [1, 2], Shortcuts [7] and Tools [17] give Terminal Search, Alerts, Shortcuts
		// header, Add Terminal, Tools header, Code Lookup, What's New, Reload, Logout.
		addMenuGroup(3);

		if (tools != null)
			for (DataRow row : tools.getRows())
				addMenuEntry(Integer.parseInt(row.get("MenuItemID").trim()));

		addMenuEntry(R.id.sidebar_whatsnew);

		addMenuEntry(R.id.menu_refresh);

		addMenuEntry(R.id.sidebar_logout);

		// The adapter is also saved in the static field so a later instance for the same user can
		// reuse it.
		try {
			adapter = new MenuListAdapter(this, R.layout.main_menu_item,
					R.id.menu_text, menuEntries);

			setListAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void addMenuGroup(int id) {
		// Header entries pass 0 where addMenuEntry passes the item id, and the adapter renders
		// id-0 entries as disabled group rows; an unknown group number adds nothing.
		TMSMainMenuEntry menuGroup = null;

		switch (id) {
		case 1:
			menuGroup = new TMSMainMenuEntry(id, 0, getString(R.string.menu_shortcuts), 0);
			break;

		case 2:
			menuGroup = new TMSMainMenuEntry(id, 0, getString(R.string.menu_reports), 0);
			break;

		case 3:
			menuGroup = new TMSMainMenuEntry(id, 0, getString(R.string.menu_tools), 0);
			break;

		default:
			break;
		}

		if (menuGroup != null)
			menuEntries.add(menuGroup);
	}

	protected void addMenuEntry(int id) {
		// Maps a server item number (1 to 18) or a local resource id for the fixed entries to its
		// label and icon; any other id is dropped without a message.
		TMSMainMenuEntry menuItem = null;

		// first argument is the menu group the entry belongs to
		switch (id) {
		case 1:
			menuItem = new TMSMainMenuEntry(0, id, getString(R.string.menu_terminal_search), R.drawable.terminalsearch_icon);
			break;

		case 2:
			menuItem = new TMSMainMenuEntry(0, id, getString(R.string.menu_alerts), R.drawable.alerts_icon);
			break;

		case 3:
			menuItem = new TMSMainMenuEntry(0, id, getString(R.string.menu_favorites), R.drawable.favorites_icon);
			break;

		case 4:
			menuItem = new TMSMainMenuEntry(0, id, getString(R.string.menu_terminal_locator), R.drawable.terminallocator_icon);
			break;

		case 6:
			menuItem = new TMSMainMenuEntry(1, id, getString(R.string.menu_bind_keys), R.drawable.bindkeys_icon);
			break;

		case 5:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_email_reports), R.drawable.emailreports_icon);
			break;

		case 7:
			menuItem = new TMSMainMenuEntry(1, id, getString(R.string.menu_add_terminal), R.drawable.addterminal_icon);
			break;

		case 8:
			menuItem = new TMSMainMenuEntry(1, id, getString(R.string.menu_clone_terminal), R.drawable.cloneterminal_icon);
			break;

		case 9:
			menuItem = new TMSMainMenuEntry(1, id, getString(R.string.menu_edit_terminal), R.drawable.editterminal_icon);
			break;

		case 10:
			menuItem = new TMSMainMenuEntry(1, id, getString(R.string.menu_cash_load), R.drawable.recordcashload_icon);
			break;

		case 11:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_terminal_status), R.drawable.quickreport_icon);
			break;

		case 12:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_ach_summary), R.drawable.quickreport_icon);
			break;

		case 13:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_transaction_summary), R.drawable.quickreport_icon);
			break;

		case 14:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_recent_transactions), R.drawable.quickreport_icon);
			break;

		case 15:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_terminal_config_info), R.drawable.quickreport_icon);
			break;

		case 16:
			menuItem = new TMSMainMenuEntry(2, id, getString(R.string.menu_phone_book), R.drawable.phonebook_icon);
			break;

		case 17:
			menuItem = new TMSMainMenuEntry(3, id, getString(R.string.menu_code_lookup), R.drawable.errorcodelookup_icon);
			break;

		case 18:
			menuItem = new TMSMainMenuEntry(3, id, getString(R.string.menu_settings), R.drawable.ic_menu_preferences);
			break;

		case R.id.menu_refresh:
			menuItem = new TMSMainMenuEntry(3, id, getString(R.string.menu_reload), R.drawable.ic_menu_refresh);
			break;

		case R.id.sidebar_logout:
			menuItem = new TMSMainMenuEntry(3, id, getString(R.string.menu_logout), R.drawable.logout_icon);
			break;

		case R.id.sidebar_whatsnew:
			menuItem = new TMSMainMenuEntry(3, id, getString(R.string.whats_new_title), R.drawable.whatsnew_icon);
			break;

		default:
			break;
		}

		if (menuItem != null)
			menuEntries.add(menuItem);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are disabled by the adapter, so clicks reach this switch only for item
		// entries, dispatched on their id.
		TMSMainMenuEntry entry = (TMSMainMenuEntry) l.getAdapter().getItem(position);

		if (entry == null)
			return;

		Intent intent = null;

		switch (entry.id) {
		case 1:
			startActivity(new Intent(this, TerminalOverview.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP).setAction(
					Intent.ACTION_SEARCH));
			break;

		case 2:
			startActivity(new Intent(this, TMSAlerts.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		case 4:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalLocatorPrivate.class);
			startActivity(intent);
			break;

		// Started for a result so onActivityResult can open the overview of the terminal returned
		// by the bind-keys screen.
		case 6:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalBindKeys.class);
			startActivityForResult(intent, BIND_KEYS);
			break;

		case 5:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, EmailReports.class);
			startActivity(intent);
			break;

		case 3:
			startActivity(new Intent(this, FavoriteShortcuts.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		case 7:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalGeneralInfo.class);
			// The receiving activity reads these extras by exact key, including the leading space
			// in the third key.
			intent.putExtra("TerminalId", "");
			intent.putExtra("Location", "");
			intent.putExtra(" NewTerminal", true);
			startActivity(intent);
			break;

		// Clone and edit are also started for a result; a RESULT_OK return opens TerminalOverview
		// for the returned terminal.
		case 8:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalClone.class);
			startActivityForResult(intent, CLONE_TERMINAL);
			break;

		case 9:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalGeneralInfo.class);
			startActivityForResult(intent, EDIT_TERMINAL);
			break;

		case 10:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalCashManagement.class);
			startActivity(intent);
			break;

		case 11:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalStatus.class);
			startActivity(intent);
			break;

		case 12:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, ACHSummary.class);
			startActivity(intent);
			break;

		case 13:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TransSummary.class);
			startActivity(intent);
			break;

		case 14:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalRecentTransactions.class);
			startActivity(intent);
			break;

		case 16:
			startActivity(new Intent(this, PhoneBook.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		case 17:
			startActivity(new Intent(this, TerminalErrorCodes_Make.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		case 15:
			intent = new Intent(Intent.ACTION_VIEW).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MainMenu.this, TerminalConfigurationDetails.class);
			startActivity(intent);
			break;

		case 18:
			startActivity(new Intent(this, LocalSettings.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;

		// Logs off through the global store, then starts the entry activity with CLEAR_TOP.
		case R.id.sidebar_logout:
			global.logoffWithPasswordReset();

			startActivity(new Intent(this, Entry.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			break;

		case R.id.sidebar_whatsnew:
			global.showWhatsNew(this);
			break;

		case R.id.menu_refresh:
			getMainMenu();
			break;

		// This id is accepted and does nothing.
		case R.id.showPopup:
			break;

		// Ids with a menu entry but no case here show a toast containing the id.
		default:
			Toast.makeText(getApplicationContext(),
					"Menu entry not supported. Contact support. " + entry.id,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		Intent intent;
		String terminalId;

		// For the terminal request codes a RESULT_OK return opens TerminalOverview for the
		// returned ID; other result codes do nothing, and RESULT_OK is assumed to carry non-null
		// intent data.
		switch (requestCode) {
		case INSERT_TERMINAL:
			if (resultCode == RESULT_OK) {
				// This code reads the terminal ID from "NewTerminalID", while the other terminal
				// cases read "TerminalId".
				terminalId = intentData.getStringExtra("NewTerminalID");

				intent = new Intent(Intent.ACTION_VIEW)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(MainMenu.this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalId);
				startActivity(intent);
			}

			break;

		case CLONE_TERMINAL:
			if (resultCode == RESULT_OK) {
				terminalId = intentData.getStringExtra("TerminalId");

				intent = new Intent(Intent.ACTION_VIEW)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(MainMenu.this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalId);
				startActivity(intent);
			}

			break;

		case EDIT_TERMINAL:
			if (resultCode == RESULT_OK) {
				terminalId = intentData.getStringExtra("TerminalId");

				intent = new Intent(Intent.ACTION_VIEW)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(MainMenu.this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalId);
				startActivity(intent);
			}

			break;

		case BIND_KEYS:
			if (resultCode == RESULT_OK) {
				terminalId = intentData.getStringExtra("TerminalId");

				intent = new Intent(Intent.ACTION_VIEW)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(MainMenu.this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalId);
				startActivity(intent);
			}

			break;

		case SHOWINGPOPUP:
			if (resultCode == RESULT_OK)
				getMainMenu();

			break;

		default:
			super.onActivityResult(requestCode, resultCode, intentData);
			break;
		}
	}

	/**
	 * Request codes kept distinct from SHOWINGPOPUP so onActivityResult can tell the callers
	 * apart.
	 */
	private static final int INSERT_TERMINAL = 1001;
	private static final int CLONE_TERMINAL = 1002;
	private static final int EDIT_TERMINAL = 1003;
	private static final int BIND_KEYS = 1004;

	@Override
	protected Dialog onCreateDialog(int id) {
		// ProgressDialog.show already displays the dialog; it is registered with the global store,
		// and removeDialog in MainMenuTask later destroys it.
		switch (id) {
		case DIALOG_PROGRESS:
			return global
					.setProgressDialog(ProgressDialog.show(this, "", getString(R.string.loading), true));
		}

		return super.onCreateDialog(id);
	}

	/******************************************************************************************
	 * 
	 * Shows a dialog with the web view embedded
	 * 
	 ******************************************************************************************/
	protected void showPopup(String url) {
		// Uses the same inflate-and-detach steps as the status dialog, but builds a new web view
		// and dialog on every call.
		setContentView(R.layout.webview_usermessage);

		WebView webView = (WebView) findViewById(R.id.webview_usermessage);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 350);
		params.setMargins(20, 100, 20, 20);
		webView.setLayoutParams(params);

		ViewGroup vg = (ViewGroup) (webView.getParent());
		if (vg != null)
			vg.removeView(webView);

		webView.loadUrl(url);
		// The builder is cancelable by default, so back or an outside touch closes the dialog
		// without running the Ok handler, meaning no date is stored and no menu is requested from
		// here.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(webView);
		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						AlertDialog d = (AlertDialog) dialog;

						if (d.isShowing()) {

							// Storing today's date as showDate makes onCreate skip the popup for
							// the rest of the day; the menu is then loaded and its layout
							// restored.
							d.dismiss();
							SimpleDateFormat dateformatJava = new SimpleDateFormat(
									"MM/dd/yyyy");
							Calendar cal = Calendar.getInstance();
							String dateString = dateformatJava.format(cal
									.getTime());
							prefs.edit().putString("showDate", dateString)
									.commit();
							getMainMenu();
							setContentView(R.layout.main_menu_v2);
						}

					}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/******************************************************************************************
	 * 
	 * Shows a dialog with the webview embedded
	 * 
	 ******************************************************************************************/
	protected void showPrivacyPolicyPopup(String url) {
		// Same one-off web-view dialog as showPopup, loading the privacy policy page.
		setContentView(R.layout.webview_usermessage);

		WebView webView = (WebView) findViewById(R.id.webview_usermessage);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, 350);
		params.setMargins(20, 100, 20, 20);
		webView.setLayoutParams(params);

		ViewGroup vg = (ViewGroup) (webView.getParent());
		if (vg != null)
			vg.removeView(webView);

		webView.loadUrl(url);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(webView);
		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						AlertDialog d = (AlertDialog) dialog;

						if (d.isShowing()) {

							// Once privacyPolicyshowDate is stored, onCreate's empty-date check
							// keeps this dialog from appearing again.
							d.dismiss();
							Date today = new Date();
							SimpleDateFormat dateformatJava = new SimpleDateFormat(
									"MM/dd/yyyy");
							String todays_date = dateformatJava.format(today);

							prefs.edit()
									.putString("privacyPolicyshowDate",
											todays_date).commit();
							getMainMenu();
							setContentView(R.layout.main_menu_v2);
						}

					}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	/******************************************************************************************
	 * 
	 * This task is used to get the privacy policy popup data from service call
	 * and update the preferences
	 * 
	 ******************************************************************************************/
	private class UserPrivacyPolicyTaskRunner extends
			AsyncTask<String, String, String> {

		private String resp;

		@Override
		protected String doInBackground(String... params) {
			try {
				// Builds a SOAP 1.1 request carrying the app version code, an empty SessionID and
				// the application type, and posts it to the web service URI with the
				// privacy-policy action.
				SoapObject request = new SoapObject(NAMESPACE,
						METHOD_NAME_PRIVACY_POLICY);
				request.addProperty("versionNumber", global.getVersionCode());
				request.addProperty("SessionID", "");
				request.addProperty("applicationType",
						global.getApplicationType());
				PropertyInfo pi = new PropertyInfo();
				pi.namespace = NAMESPACE;
				pi.name = METHOD_NAME_PRIVACY_POLICY;
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

				androidHttpTransport
						.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
				try {
					androidHttpTransport.call(SOAP_ACTION_PRIVACY_POLICY,
							envelope);
					SoapObject response = (SoapObject) envelope.getResponse();
					results = response.toString();

					// Expects the settings row at property 0 of property 0 of the response's
					// property 1; a different shape throws and is caught below, leaving fields and
					// preferences unchanged.
					SoapObject diffgram = (SoapObject) response.getProperty(1);
					SoapObject dataSet = (SoapObject) diffgram
							.getProperty(0);

					SoapObject row;
					row = (SoapObject) dataSet.getProperty(0);

					// String.valueOf turns a missing property into the text "null", which
					// onCreate's "true" check treats as disabled.
					showPrivacyPolicyPopup = String.valueOf(row
							.getProperty("ShowPrivacyPolicyPopup"));

					privacyPolicyPath = String.valueOf(row
							.getProperty("PRIVACY_POLICY_PATH"));

					privacyPolicyPath = String.valueOf(row
							.getProperty("PRIVACY_POLICY_PATH"));
					// The editor writes the two settings with apply and then commits a MM dd yyyy,
					// HH:mm timestamp under PrivacyPolicyShown through the same editor.
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("showPrivacyPolicyPopup",
							showPrivacyPolicyPopup).putString("privacyPolicyPath",
							privacyPolicyPath).apply();
					SimpleDateFormat fmt = new SimpleDateFormat(
							"MM dd yyyy, HH:mm");
					java.util.Calendar cal = java.util.Calendar.getInstance();
					String nextPopupDate = fmt.format(cal.getTime());
					prefsEditor.putString("PrivacyPolicyShown", nextPopupDate)
							.commit();

				} catch (Exception ex) {
					ex.getMessage();

				}

			} catch (Exception e) {
				e.printStackTrace();
				resp = e.getMessage();
			}
			// resp is set only when the outer try fails; the inner catch swallows service errors,
			// so the task returns null after them, and there is no onPostExecute to read it.
			return resp;
		}

	}

	/******************************************************************************************
	 * 
	 * This task is used to get the popup data from service call and update the
	 * preferences
	 * 
	 ******************************************************************************************/
	private class UserMessageTaskRunner extends
			AsyncTask<String, String, String> {

		private String resp;

		@Override
		protected String doInBackground(String... params) {
			try {
				// Same request shape as the privacy-policy task but for the popup settings method
				// and action.
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("versionNumber", global.getVersionCode());
				request.addProperty("SessionID", "");
				request.addProperty("applicationType",
						global.getApplicationType());
				PropertyInfo pi = new PropertyInfo();
				pi.namespace = NAMESPACE;
				pi.name = "GetPopupSettings";
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

				androidHttpTransport
						.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
				try {
					androidHttpTransport.call(SOAP_ACTION, envelope);
					SoapObject response = (SoapObject) envelope.getResponse();
					results = response.toString();

					SoapObject diffgram = (SoapObject) response.getProperty(1);
					SoapObject dataSet = (SoapObject) diffgram
							.getProperty(0);

					SoapObject row;
					row = (SoapObject) dataSet.getProperty(0);

					// The fetched ShowPopup and PopupImagePath overwrite the fields and
					// preferences from this background thread; onCreate's decision has normally
					// already been made with the cached values.
					showPopup = String.valueOf(row
							.getProperty("ShowPopup"));

					popupImagePath = String.valueOf(row
							.getProperty("PopupImagePath"));

					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString("showPopup", showPopup).commit();
					prefsEditor.putString("popupImagePath", popupImagePath)
							.commit();

				} catch (Exception ex) {
					ex.getMessage();

				}

			} catch (Exception e) {
				e.printStackTrace();
				resp = e.getMessage();
			}
			return resp;
		}

	}

	/**
	 * Subclass of the data-set request used by getMainMenu, constructed with GetTMSMasterMenu and
	 * this activity.
	 */
	private class MainMenuTask extends AsyncDataSetRequest {

		public MainMenuTask(Activity context) {
			super(context, "GetTMSMasterMenu");
		}

		/**
		 * Runs on the main thread before the background work and opens the loading dialog through
		 * onCreateDialog.
		 */
		@Override
		protected void onPreExecute() {

			// showing the loading dialog
			showDialog(DIALOG_PROGRESS);
		}

		/**
		 * The loading dialog is removed on cancellation too, so it never stays up after an aborted
		 * load.
		 */
		@Override
		protected void onCancelled() {

			removeDialog(DIALOG_PROGRESS);
			super.onCancelled();
		}

		/**
		 * Removes the loading dialog first, then builds the list; the result may be null, which
		 * createMenuEntries handles.
		 */
		@Override
		protected void onPostExecute(DataSet result) {

			// removing the loading bar
			removeDialog(DIALOG_PROGRESS);

			createMenuEntries(result);
		}
	}

	/**
	 * Array adapter over the flattened entry list that renders id-0 entries as group headers and
	 * all others as icon items.
	 */
	private class MenuListAdapter extends ArrayAdapter<TMSMainMenuEntry> {
		public MenuListAdapter(Context context, int resource,
				int textViewResourceId, List<TMSMainMenuEntry> objects) {
			super(context, resource, textViewResourceId, objects);

			// Sets the outer activity's inflater, which getView below depends on.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each position instead of
			// treating every row as clickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			TMSMainMenuEntry entry = getItem(position);

			// Group headers carry id 0, so they are disabled and never reach onListItemClick.
			return (entry.id != 0);
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TMSMainMenuEntry entry = getItem(position);
			// A new row is inflated on each call, using the item layout for nonzero ids and the
			// group layout for headers; only the item layout supplies an icon view.
			ViewHolder holder = new ViewHolder();

			if (entry.id != 0) {
				convertView = mInflater.inflate(R.layout.main_menu_item, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.menu_text);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.menu_icon);
			} else {
				convertView = mInflater.inflate(R.layout.main_menu_group, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.menu_text);
			}

			convertView.setTag(holder);

			if (entry.id != 0) {
				holder.text.setText(entry.text);
				// entry.icon holds a drawable resource id set in addMenuEntry.
				holder.icon.setImageResource(entry.icon);
			} else {
				holder.text.setText(entry.text);
			}

			return convertView;
		}
	}
}
