/*
 * Start screen of the app. onCreate records this class as the current one in the shared Global
 * application object and shows What's New once per new version code. It also converts a remembered
 * plain-text password to its scrambled form, then starts UserMessageTaskRunner to ask a SOAP
 * service for the site status. The task's background thread writes that status to a field and to
 * preferences; onPostExecute reads the field and, if it is "true", shows OKDialog, whose button
 * ends the process. The buttons open the login and tools screens, and every onResume logs the user
 * off in Global.
 */
package com.lanleto.tms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanleto.tms.common.TMSConfirmationDialog;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.security.Login;
import com.lanleto.tms.terminals.TerminalLocatorPublic;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

/**
 * Main activity with initial selection menu.
 */
public class Entry extends TMSActivity {

	private static Context context;

	private TMSConfirmationDialog confirmation;

	public WebView webView;

	private ProgressBar progressBar = null;

	private Global global;

	private Message okMessage;

	private SharedPreferences prefs;

	/**
	 * SOAP endpoint for UserMessageTaskRunner, filled from the web_uri string resource in
	 * onCreate, so it is null until onCreate runs.
	 */
	public String URL;

	public String NAMESPACE = "http://soapdev.example:30000/MobileAppWs/PhoneApp.asmx/";

	public String SOAP_ACTION = "https://www.northwindpay.example/TMS/GetWebSiteStatus";

	public String METHOD_NAME = "GetWebSiteStatus";

	public String results;

	/**
	 * Written on the task's background thread and read in onPostExecute on the UI thread; it stays
	 * null if the call or the response parsing fails.
	 */
	public String webSiteStatus;

	/**
	 * Initialize data
	 * - Title
	 * - set listeners
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		global = (Global) getApplication();
		// The current class is stored in Global before super.onCreate runs, so it is already set
		// when the base activity's onCreate executes.
		currentClass = global.setCurrentClass(Entry.class);
		super.onCreate(savedInstanceState);
		// get the prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.entry);
		context = getApplicationContext();

		URL = getResources().getString(R.string.web_uri);

		setTitle(getString(R.string.app_name) + " v" + global.getVersion());

		// Set button listeners
		Button buttonLogin = (Button) findViewById(R.id.entry_loginbutton);
		buttonLogin.setOnClickListener(OnClickListener);

		Button buttonTools = (Button) findViewById(R.id.entry_tools);
		buttonTools.setOnClickListener(OnClickListener);

		// A missing key reads as 0, so a first install always shows What's New. For example,
		// stored 202 and installed 203 shows it once and stores 203. If Global could not read
		// package info, its version code is 0 and the notice never appears.
		int versionCode = prefs.getInt("current_version", 0);
		int currentVersion = global.getVersionCode();

		if (currentVersion > versionCode) {
			global.showWhatsNew(this);
			prefs.edit().putInt("current_version", currentVersion).commit();
		}

		// Ask the server whether the site is in maintenance
		new UserMessageTaskRunner().execute();

		boolean remember = prefs.getBoolean(LocalSettings.REMEMBER, false);
		boolean scrambled = prefs.getBoolean(LocalSettings.SCRAMBLED, false);

		SharedPreferences.Editor editor = prefs.edit();

		// The password is converted only when Remember Me is on and the flag is still false. An
		// empty stored password is left as is.
		if (remember && !scrambled) {
			String clearPassword = prefs.getString(LocalSettings.PASSWORD, "");
			if (!TextUtils.isEmpty(clearPassword)) {
				String scramble = global.scramblePassword(clearPassword);
				editor.putString(LocalSettings.PASSWORD, scramble);
			}
		}

		// The flag is set on every launch, whether or not anything was converted, so the
		// conversion can only run on the first launch that finds the flag unset. This commit also
		// saves the scrambled password put above.
		editor.putBoolean(LocalSettings.SCRAMBLED, true).commit();

		// The favorites manager is opened and closed at once and then released; nothing is read
		// through it here.
		FavManager = new TMSFavoritesManager(this);
		FavManager.openDatabase();
		FavManager.closeDatabase();
		FavManager = null;

	}

	/**
	 * Hides the web view if one exists, sets this class as current again and inflates the entry
	 * layout again.
	 */
	public void dismissWebView(View v) {
		if (this.webView != null)
			this.webView.setVisibility(View.GONE);
		currentClass = global.setCurrentClass(Entry.class);
		setContentView(R.layout.entry);
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// The two string resources mark the end of a password change. Either one sets the
			// activity result and closes the activity; any other URL loads in the same view.
			if (url.equalsIgnoreCase(getString(R.string.password_change_canceled))) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if (url.equalsIgnoreCase(getString(R.string.password_change_completed))) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				view.loadUrl(url);
			}

			// Returning true tells the WebView that the URL has been handled here, so it does not
			// load it itself.
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// requestCode is ignored. Any result other than RESULT_OK, not only RESULT_CANCELED,
			// shows the canceled toast.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Password change completed", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Password change canceled", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a SOAP 1.1 request with three properties: the version code, an empty session ID and
	 * the application type. It reads the returned site status and, on the UI thread, shows the
	 * maintenance dialog when needed.
	 */
	private class UserMessageTaskRunner extends AsyncTask<String, String, String> {

		private String resp;


		@Override
		protected String doInBackground(String... args) {
			try {
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

				PropertyInfo pi = new PropertyInfo();

				request.addProperty("versionNumber",global.getVersionCode());
				request.addProperty("SessionID","");
				request.addProperty("applicationType", global.getApplicationType());

				pi.namespace = NAMESPACE;
				pi.name = METHOD_NAME;

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);


				// Replaces the XML declaration that the transport writes before the envelope with
				// this exact string.
				androidHttpTransport.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
				try{
					androidHttpTransport.call(SOAP_ACTION, envelope);
					SoapObject response = (SoapObject)envelope.getResponse();
					results = response.toString();
					// The status is read by position: property 1 of the response, then its first
					// child, then that child's first child, and finally that row's "webSiteStatus"
					// property. A different response shape throws, and the inner catch swallows
					// it.
					SoapObject diffgram = (SoapObject)response.getProperty(1);
					SoapObject dataSet = (SoapObject)diffgram.getProperty(0);
					SoapObject row = (SoapObject)dataSet.getProperty(0);
					webSiteStatus = String.valueOf(row.getProperty("webSiteStatus"));
					// The status is also kept in preferences, so it outlasts this activity.
					prefs.edit().putString("WebSiteStatus", webSiteStatus).commit();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			catch (Exception ex){
				ex.printStackTrace();
				resp = ex.getMessage();
			}
			// resp is set only by the outer catch, so a successful call returns null.
			// onPostExecute ignores the value and uses webSiteStatus.
			return resp;
		}
		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "true" shows the dialog. A missing property becomes "null"
			// through String.valueOf and is ignored.
			if (webSiteStatus != null && webSiteStatus.equals("true")) {
				DialogFragment dialog = new OKDialog();
				Bundle args = new Bundle();
				args.putString(OKDialog.ARG_TITLE, "Northwind Payments");
				args.putString(OKDialog.ARG_MESSAGE, "TMS is currently unavailable due to normal scheduled maintenance. Transaction processing is not affected by the maintenance.\nWe appreciate your patience and apologize for the inconvenience this may have caused. We value your commitment to Northwind Payments.");
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "tag");
			}
		}

		@Override
		protected void onPreExecute() {

		}


	}
	public static class OKDialog extends DialogFragment {

		public static final String ARG_TITLE = "YesNoDialog.Title";
		public static final String ARG_MESSAGE = "YesNoDialog.Message";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Expects both ARG_TITLE and ARG_MESSAGE to be set through setArguments, as
			// onPostExecute does.
			Bundle args = getArguments();
			String title = args.getString(ARG_TITLE);
			String message = args.getString(ARG_MESSAGE);
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The only button finishes the hosting activity and then ends the
							// whole process, so the app cannot be used while the site is in
							// maintenance.
							getActivity().finish();
							System.exit(0);
						}
					})
					.create();
		}

	}

	@Override
	protected void onResume() {
		// Every return to this screen, including coming back from Login, clears the session ID,
		// user ID and logged-in flag in Global.
		global.logoff();
		super.onResume();
	}

	/**
	 * OnClickListener
	 */
	private View.OnClickListener OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();

			// Each button ID picks the target activity; the same listener serves every button that
			// is registered with it.
			switch (v.getId()) {
				case R.id.entry_loginbutton:
					intent.setClass(Entry.this, Login.class);
					break;
				case R.id.entry_tools:
					intent.setClass(Entry.this, Tools.class);
					break;
				case R.id.entry_finderbutton:
					intent.setClass(Entry.this, TerminalLocatorPublic.class);
					break;
			}
			Entry.this.startActivity(intent);
		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonState(false);
	}

	/**
	 * Set option menu for this activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		getMenuInflater().inflate(R.menu.entry, menu);

		// result starts false, so the method returns exactly what the action bar helper returns.
		result |= getActionBarHelper().onCreateOptionsMenu(menu);

		return result;
	}


}
