/*
 * Runs the login screen: it shows a login dialog, or submits remembered credentials at once, sends
 * them through an asynchronous "LoginWithAppType" request, and on success stores the session in
 * Global and opens MainMenu. onCreate inflates one textEntryView that every login dialog reuses,
 * and starts a separate SOAP fetch of popup settings into preferences. Each onResume logs off and
 * calls doLogin, which fills the fields from the remember_me, username and password preferences. A
 * failed result sets passwordStatus, which displayError turns into a specific message, or into a
 * trip to ChangePassword whose result brings the login dialog back.
 */
package com.lanleto.tms.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.Helper;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;

import java.util.HashMap;
import java.util.Map;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class Login extends TMSActivity {

	//Represents a change password task
	private static final int CHANGE_PASSWORD = 25;

	/**
	 * Dialog ids routed through onCreateDialog; the progress id 1002 used by LoginTask is not
	 * handled here and falls through to super.onCreateDialog.
	 */
	public static final int LOGIN_SHOW = 2100;
	public static final int LOGIN_ERROR = 2101;

	private Global global;
	private SharedPreferences prefs;

	private EditText mUserName;
	private EditText mPassword;
	private CheckBox toggleButton;
	/**
	 * Inflated once in onCreate and set as the view of the login dialog; the username, password
	 * and checkbox views are all looked up from it.
	 */
	private View textEntryView;

	private LoginTask mTask;

	private String userName;
	private String password;
	private boolean remember;
	private String URL;
	private boolean goToPasswordChange = false;

	/**
	 * Reset to 0 at the start of each LoginTask result and read by displayError, which maps 1, 2
	 * and 3 to specific messages and anything else to the generic one.
	 */
	private int passwordStatus = 0; // Valid Status Code. See LoginWithAppType

	private final String NAMESPACE = "http://soap-host.example:30000/MobileAppWs/PhoneApp.asmx/";
	private final String SOAP_ACTION = "https://www.vendor.example/TMS/GetPopupSettings";
	private final String METHOD_NAME = "GetPopupSettings";

	public String Url = null;
	public String showPopup;
	public String popupImagePath;
	public String showPrivacyPolicyPopup;
	public String PrivacyPolicyPath;
	public WebView webView = null;
	public String results;
	public String status;
	public String webSiteStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		global = (Global)this.getApplication();
		// Read here so the popup-settings task started below already has the endpoint when it
		// runs.
		URL=this.getResources().getString(R.string.web_uri);
		currentClass = global.setCurrentClass(Login.class);
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        /* Use our LayoutInflater to pop up our login dialog */
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated without a parent because AlertDialog.setView attaches it later.
		textEntryView = factory.inflate(R.layout.loginv2, null);

		toggleButton = (CheckBox) textEntryView.findViewById(R.id.remember_user);
		toggleButton.setOnClickListener( OnToggleClickListener );

		
		TextView forgotPassword =(TextView) textEntryView.findViewById(R.id.forgot_password); 
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW).setClass(Login.this, ForgotPassword.class);
				startActivity(i);
			}
		});
		
		//Initialize background
			UserMessageTaskRunner runner = new UserMessageTaskRunner();
            // Runs in parallel with login; its results only reach the public fields and
            // preferences, and nothing in this class waits for them.
            runner.execute();

	}

	private View.OnClickListener OnToggleClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			onCheckBoxClick(v);
		}

	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActionBarHelper().setHomeButtonState(false);
	}

	// Override the hardware back key
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so MainMenu is
			// not opened after the screen has gone.
			if ( mTask != null && mTask.getStatus() == LoginTask.Status.RUNNING ) {
				mTask.cancel(true);
			}
			this.finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mTask = null;
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// A login interrupted by a pause is dropped; since onResume always calls doLogin, coming
		// back re-submits remembered credentials or shows the dialog again.
		if ( mTask != null && mTask.getStatus() == LoginTask.Status.RUNNING ) {
			mTask.cancel(true);
		}

		mTask = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning to this screen always drops the current session before asking for credentials.
		global.logoff();
		doLogin();
	}

	private void doLogin() {

		remember = prefs.getBoolean("remember_me", false);
		if ( remember ){
			toggleButton.setChecked(true);
			userName = prefs.getString("username", "");
			password = prefs.getString("password", "");
			// The stored password is unscrambled only when password_encrypted is true; otherwise
			// it is used exactly as stored.
			if ( !TextUtils.isEmpty(password) && prefs.getBoolean("password_encrypted", false)) {
				password = global.unScramblePassword(password);
			}
		}
		else {
			toggleButton.setChecked(false);
			userName = "";
			password = "";
		}

		// The views live as long as textEntryView, so they are looked up only on the first resume.
		if ( mUserName == null ) {
			// Save view references
			mUserName = (EditText) textEntryView.findViewById(R.id.login_username);
			mPassword = (EditText) textEntryView.findViewById(R.id.login_password);
		}

		mUserName.setText(userName);
		mPassword.setText(password);



			// Auto-login needs remember on and both values non-blank after trimming. For example,
			// a remembered password of "   " shows the dialog instead. onLoginClick reads the
			// EditTexts and ignores its argument.
			if ( remember 
					&& userName.trim().length() > 0
					&& password.trim().length() > 0 ) {
				onLoginClick(textEntryView);
			} else {
				showDialog(LOGIN_SHOW);
			}

	}

	/**
	 * showDialog keeps this dialog and reuses it, since LOGIN_SHOW is never removed. Both Cancel
	 * and back-cancel finish the activity rather than staying on an empty screen.
	 */
	private Dialog displayLogin() {
		return new AlertDialog.Builder(Login.this)
		.setIcon(R.drawable.cloneterminal_icon)
		.setTitle(R.string.login)
		.setView(textEntryView)
		.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onLoginClick(null); 
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Login.this.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Login.this.finish();	
			}
		})
		.create();    				    
	}
	
	
	/**
	 * Whether the password change succeeded or not, the user is returned to the login dialog to
	 * sign in again.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if(resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Password change completed", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Password change canceled", Toast.LENGTH_LONG).show();
			}

			showDialog(LOGIN_SHOW);
			
		} catch (Exception e) {
			e.printStackTrace();
		}	

	}
	
	/**
	 * Built when LOGIN_ERROR is first shown. The OK handler removes it, so the next failure
	 * rebuilds it from the passwordStatus of that attempt.
	 */
	private Dialog displayError() {
		int titleString = R.string.login_failed_title;
		int msgString = R.string.login_failed;
		goToPasswordChange = false;

		switch (passwordStatus) {
        case 1 : 
        	titleString = R.string.login_failed_title_1;
        	msgString = R.string.login_failed_msg_1;
            break;
        case 2 : 
        	titleString = R.string.login_failed_title_2;
        	msgString = R.string.login_failed_msg_2;
        	goToPasswordChange = true;
        	// Clearing the remembered password means the next doLogin finds it blank and shows the
        	// dialog, rather than auto-submitting the password the server rejected.
        	if ( remember ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("password", "");
				editor.commit();
			}
            break;
        case 3 : 
        	titleString = R.string.login_failed_title;
        	msgString = R.string.login_failed_msg_3;
            break;           
           
        }
		
		return new AlertDialog.Builder(this)
		.setTitle(titleString)
		.setMessage(msgString)
		.setCancelable(false)
		.setIcon(R.drawable.alert_dialog_icon)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Removing the dialog, rather than only dismissing it, forces onCreateDialog to
				// rebuild it for the next failure.
				removeDialog(LOGIN_ERROR);
				
				if (goToPasswordChange) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setClass(Login.this, ChangePassword.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(i, CHANGE_PASSWORD);
				} else {
					showDialog(LOGIN_SHOW);
				}

			}
		}).create();     
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case LOGIN_SHOW:
			return displayLogin();
		case LOGIN_ERROR:
			return displayError();

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Uses the title string resource id as the notification id, so a repeated call replaces the
	 * earlier notification instead of stacking. FLAG_AUTO_CANCEL clears it when tapped.
	 */
	public void notifyNewVersion() {
		// Get a reference to the NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager manager = (NotificationManager) getSystemService(ns);
		
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 
				0,
				new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_uri))),
				0);
		
		// Set how to display the notification
		String message = getString(R.string.new_version_notification);
		CharSequence text = message;
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, text, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Tells the system to display the notification
		manager.notify(R.string.new_version_notification_title, notification);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//Remove buttons not needed on this screen.
        menu.removeItem(R.id.menu_refresh);
		menu.removeItem(R.id.menu_search);
		menu.removeItem(R.id.menu_favorite);
		return true;
	}

	/**
	 * Login Click Handler
	 */
	public void onLoginClick(View v) {

		// Values come from the EditTexts, not from the fields doLogin filled, so any edits in the
		// dialog are what get sent.
		userName = mUserName.getText().toString();
		password = mPassword.getText().toString();

		if ( TextUtils.isEmpty(userName) ) {
			Toast.makeText(this, "User Name can not be empty.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if ( TextUtils.isEmpty(password) ) {
			Toast.makeText(this, "Password can not be empty.", Toast.LENGTH_SHORT).show();
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", userName);
		params.put("password", password);
		params.put("applicationType", global.getApplicationType());
		params.put("versionNumber", global.getVersionCode());

		// Credentials are saved before the request runs, so they stay saved even if the login then
		// fails.
		if ( remember ) {
			String scrambled = global.scramblePassword(password);
			prefs.edit()
				.putString("username", userName)
				.putString("password", scrambled)
				.commit();
		}

		mTask = new LoginTask();
		// The single map becomes the request parameters of LoginTask.
		mTask.execute(new Map[] { params });
	}


	/**
	 * Remember-user checkbox handler: stores the remember flag and the scrambled password
	 */
	public void onCheckBoxClick(View v){

		// Looks up the same checkbox as toggleButton. On check, only the flag and a non-empty
		// scrambled password are saved; the username is saved by the next onLoginClick. On
		// uncheck, only the flag changes, and doLogin then ignores the stored values.
		CheckBox userBox = (CheckBox) textEntryView.findViewById(R.id.remember_user);
		SharedPreferences.Editor editor = prefs.edit();

		if (userBox.isChecked()){
			remember = true;
			password = mPassword.getText().toString();
			if ( ! TextUtils.isEmpty(password) ) {
				editor.putString("password", global.scramblePassword(password));
			}
			editor.putBoolean("remember_me", true);
		} else {
			remember = false;
			editor.putBoolean("remember_me", false);
		}
		editor.commit();
	}

	/**
	 * Authenticate LoginTask
	 *
	 * Non-Blocking login task
	 */
	private class LoginTask extends AsyncDataSetRequest
	{

		public LoginTask() {
			// Binds the request to this activity and the "LoginWithAppType" service method.
			super(Login.this, "LoginWithAppType");
		}

		@Override
		protected void onPreExecute()
		{
			// progress dialog
			showDialog(1002);
		}

		@Override
		protected void onCancelled()
		{
			removeDialog(1002);
		}


		@Override
		protected void onPostExecute(DataSet result)
		{
			removeDialog(1002);
			// Reset first so a status from an earlier attempt cannot pick the message for this
			// one; a null result therefore shows the generic error.
			passwordStatus = 0;
			if (result == null) {
				showDialog(LOGIN_ERROR);
				return;
			}

			// The login reply is read from the first row of the first table.
			DataRow response = result.getTable(0).getRow(0);

			String sessionID = response.get("SessionID");
			String authToken = response.get("AuthToken");
			
			//Get password status
			String sPasswordStatus = response.get("PasswordStatus");
			
			if (!TextUtils.isEmpty(sPasswordStatus)) {
				passwordStatus = Integer.parseInt(sPasswordStatus);
			}
			
			Log.d("LOGIN", "Password Status: " + passwordStatus);
			
			// A missing session id means the login failed; passwordStatus is already set. For
			// example, status "2" with no session id leads to the expired-password message and
			// then ChangePassword.
			if ( TextUtils.isEmpty(sessionID) ) {
				showDialog(LOGIN_ERROR);
				return;
			}
			// Next to be loaded after authentication
			int userID = Integer.valueOf(response.get("UserID"));
			int userPartnerID = Integer.valueOf(response.get("UserPartnerID"));

			global.setUserPartnerID(userPartnerID);
			global.setSessionID(sessionID, userID);
			global.setAuthenticationToken(authToken);
			

			// Errors in the version check are only printed, so a bad LatestVersionNum never blocks
			// entry to MainMenu.
			try {
				// Notification of new version
				
				if ( ! TextUtils.isEmpty(response.get("LatestVersionNum")) ) {
				
					int myLatestVersionNum = Integer.valueOf(response.get("LatestVersionNum"));
					int savedLatestVersionNum = prefs.getInt("last_version_received", 0);
					// Is the saved latest version different from the current one received
					if ( savedLatestVersionNum != myLatestVersionNum ) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("last_version_received", myLatestVersionNum);
						editor.commit();
	
						if ( global.getVersionCode() < myLatestVersionNum ) {
							notifyNewVersion();
						}
					}
				}
				
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			Login.this.startActivity(
					new Intent(Login.this, MainMenu.class)
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			Helper.callOverridePendingTransitionForEntry(Login.this);
			Login.this.finish();

		}
	}
	
	/**
	 * Fetches GetPopupSettings and copies four values into the public fields and preferences. It
	 * returns null unless the outer block throws, in which case it returns that exception's
	 * message.
	 */
	private class UserMessageTaskRunner extends AsyncTask<String ,String,String> {

        private String resp;

        @Override
        protected String doInBackground(String... params) {

            try {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                request.addProperty("versionNumber",global.getVersionCode());
                // Sent empty because this runs at screen creation, before any login has set a
                // session.
                request.addProperty("SessionID","");
                request.addProperty("applicationType",global.getApplicationType());

                PropertyInfo webSiteInfo=new PropertyInfo();
                webSiteInfo.namespace = NAMESPACE;
                webSiteInfo.name = "GetWebSiteStatus";
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");

                try {
                    androidHttpTransport.call(SOAP_ACTION, envelope);
                    SoapObject result = (SoapObject)envelope.getResponse();
                    results = result.toString();

                    // The settings row is reached through property 1 of the result, then property
                    // 0 twice; String.valueOf turns each value into text before it is stored.
                    SoapObject userMessages = (SoapObject) result.getProperty(1);


                    SoapObject userMessageObject = (SoapObject)userMessages.getProperty(0);
                    SoapObject response = (SoapObject) userMessageObject.getProperty(0);
                    showPopup = String.valueOf(response.getProperty("ShowPopup"));
                    popupImagePath = String.valueOf(response.getProperty("PopupImagePath"));
                    showPrivacyPolicyPopup = String.valueOf(response.getProperty("ShowPrivacyPolicyPopup"));
                    PrivacyPolicyPath  = String.valueOf(response.getProperty("PrivacyPolicyPath"));

                    SharedPreferences.Editor editor = prefs.edit();
                    // commit writes synchronously, which is acceptable here because doInBackground
                    // runs off the main thread; the final commit also saves privacyPolicyPath.
                    editor.putString("showPopup",showPopup).commit();
                    editor.putString("popupImagePath",popupImagePath).commit();
                    editor.putString("showPrivacyPolicyPopup",showPrivacyPolicyPopup).commit();
                    editor.putString("privacyPolicyPath",PrivacyPolicyPath);
                    editor.commit();

                } catch (Exception e) {
                    // Failures during the call or parsing are dropped here, so the stored values
                    // stay as an earlier run left them.
                    e.getMessage();

                }

            } catch (Exception ex) {
                ex.printStackTrace();
                resp = ex.getMessage();
            }

            return resp;
        }

        @Override
        protected void onPreExecute() {
        }

    }
}
