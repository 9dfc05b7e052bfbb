/*
 * Application object that holds the state shared by every activity. It keeps the current session
 * and user, an authentication token, two generic object slots for handing objects between screens,
 * one tracked progress dialog, the current activity class and the package's version info, read
 * once in onCreate. It also scrambles and unscrambles the stored password with a repeated mask,
 * and declares string key constants used across the app. onCreate starts Crashlytics before
 * reading package info.
 */
package com.lanleto.tms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.lanleto.tms.util.Request;

import io.fabric.sdk.android.Fabric;

import org.kobjects.base64.Base64;

/**
 * Wide accessables
 */
public class Global extends MultiDexApplication {

	private static final String TMS_APPLICATION_TYPE = "android";

	private String mSessionID = "";  // idString for API requests
	private int mUserID = 0;         // userID (database ID)
	private String mAuthenticationToken = "";
	private boolean mLoggedIn = false;
	private String showPopup="";
	/**
	 * Defaults to 25; LocalSettings rejects any value above 25 for the matching preference.
	 */
	private int mResultsPerLoad = 25;
	private Object objectHolder;
	private Object objectHolder2;
	private ProgressDialog progressDialog;
	private Class<?> currentClass;
	/**
	 * Stays null if the package lookup fails; getVersion then returns "n/a" and getVersionCode
	 * returns 0.
	 */
	private PackageInfo info = null;
	private int partnerID = 0;
	private int userPartnerID = 0;
	private WebView webView;
	private static final String EDPMASK = "ISO8583";

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());

		// What version are we?
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


	}



	/**
	 * Setting a session marks the user as logged in; no other method shown sets mLoggedIn to true.
	 */
	public void setSessionID(String sessionID, int userID) {
		this.mSessionID = sessionID;
		this.mUserID = userID;
		mLoggedIn = true;
	}



	public final String getSessionID() {
		return this.mSessionID;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.mAuthenticationToken = authenticationToken;
	}

	public final String getAuthenticationToken() {
		return this.mAuthenticationToken;
	}

	public final int getUserID() {
		return this.mUserID;
	}

	public final boolean isLoggedIn() {
		return this.mLoggedIn;
	}

	/**
	 * Clears only the session ID, user ID and logged-in flag; the authentication token and the
	 * partner IDs keep their values.
	 */
	public void logoff() {
		mLoggedIn = false;
		mSessionID = "";
		mUserID = 0;
	}

	public void logoffWithPasswordReset() {

		// Clear internal values
		logoff();

		// Clear stored password
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = prefs.edit();
		// The stored password is overwritten with an empty string rather than removed from
		// preferences.
		editor.putString(LocalSettings.PASSWORD, "");
		editor.commit();
	}

	public final int getResultsPerLoad() {
		return this.mResultsPerLoad;
	}

	public void setResultsPerLoad(int mResultsPerLoad) {
		this.mResultsPerLoad = mResultsPerLoad;
	}

	public final Object getObjectHolder() {
		return objectHolder;
	}

	public void setObjectHolder(Object object) {
		this.objectHolder = object;
	}

	public final Object getObjectHolder2() {
		return objectHolder2;
	}

	public void setObjectHolder2(Object object) {
		this.objectHolder2 = object;
	}

	/**
	 * Only one dialog is tracked: a previous one is dismissed before the new one replaces it, and
	 * the new dialog is returned for chaining.
	 */
	public ProgressDialog setProgressDialog(ProgressDialog dialog) {

		// Replace existing dialogs
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}

		this.progressDialog = dialog;
		return dialog;
	}

	/**
	 * Exceptions from dismiss are swallowed, and the reference is kept, so a later
	 * setProgressDialog will dismiss the same dialog again.
	 */
	public void dismissProgressDialog() {
		if (this.progressDialog != null) {
			try {
				this.progressDialog.dismiss();
			}
			catch (Exception e) {
			}
		}
	}

	public Class<?> setCurrentClass(Class<?> current) {

		currentClass = current;
		return currentClass;
	}

	public Class<?> getCurrentClass() {

		return currentClass;
	}

	public String getVersion() {
		String results = "n/a";

		if (info != null) {
			results = info.versionName;
		}

		return results;
	}

	public int getVersionCode() {
		int result = 0;

		if (info != null) {
			result = info.versionCode;
		}

		return result;
	}

	public String scramblePassword(String str) {
		// XOR the plain text password with a repeated mask,
		// then base 64 encode it so it is not in clear text
		// in prefs.xml

		String keyValue = Base64.encode(EDPMASK.getBytes()); // base 64 form of the mask
		while (keyValue.length() <= str.length()) keyValue += keyValue;
		// The key is doubled until it is longer than the password. For example, a 12-character key
		// and a 12-character password give 24 (the loop uses <=), and a 30-character password
		// gives 48. Each password char is then XORed with the key char at the same index.
		char[] chars = str.toCharArray();
		char[] keyArr = keyValue.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyArr[i];                            // this will mangle the string with the mask
		}
		// We now have a means to store password in preferences file.
		return Base64.encode(String.valueOf(chars).getBytes());
	}

	public String unScramblePassword(String str) {
		String keyValue = Base64.encode(EDPMASK.getBytes()); // base 64 form of the mask

		// The key is doubled until it is longer than the decoded byte count. XOR with the same key
		// chars at the same indexes reverses scramblePassword.
		byte[] binArray = Base64.decode(str);
		while (keyValue.length() <= binArray.length) keyValue += keyValue;

		String encString = new String(binArray);

		char[] chars = encString.toCharArray();
		char[] keyArr = keyValue.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyArr[i];
		}

		return String.valueOf(chars);
	}

	public void setPartnerID(int value) {
		partnerID = value;
	}

	public int getPartnerID() {
		return partnerID;
	}

	public void setUserPartnerID(int value) {
		userPartnerID = value;
	}

	public int getUserPartnerID() {
		return userPartnerID;
	}

	public void showWhatsNew(Context context) {
		// Posts a notification with the What's New title, icon and text through
		// Request.notification; Entry calls this when the version code rises.
		Request.notification(context, getString(R.string.whats_new_title), R.drawable.whatsnew_icon_big, getString(R.string.whats_new_details));
	}

	public String getApplicationType() {
		// Sent as the applicationType property in Entry's site-status SOAP request.
		return  TMS_APPLICATION_TYPE;
	}


	public static final String INTENT_TOKEN = "token";
	public static final String INTENT_ACH_ACCOUNT_ID = "AccountId";
	public static final String INTENT_ACH_ACCOUNT_DESCRIPTION = "AccountName";
	public static final String INTENT_NEW_TERMINAL = " NewTerminal";

	public static final String INTENT_LOCATION = "Location";
	public static final String INTENT_TERMINAL_ID = "TerminalId";
	public static final String INTENT_REPORTING_GROUP = "reportingGroupPosition";
	public static final String INTENT_PARTNER = "partnerPosition";

	public static final String INTENT_STOP_DAY = "stopD";
	public static final String INTENT_STOP_MONTH = "stopM";
	public static final String INTENT_STOP_YEAR = "stopY";

	public static final String INTENT_START_DAY = "startD";
	public static final String INTENT_START_MONTH = "startM";
	public static final String INTENT_START_YEAR = "startY";

	public static final String INTENT_SORT_ORDER = "sortOrder";

	public static final String INTENT_CASH_LOAD_TYPE = "cashLoadType";

	public static final String INTENT_CASSETTE1 = "cassette1";
	public static final String INTENT_CASSETTE2 = "cassette2";
	public static final String INTENT_CASSETTE3 = "cassette3";
	public static final String INTENT_CASSETTE4 = "cassette4";
	public static final String INTENT_CASSETTE5 = "cassette5";
	public static final String INTENT_CASSETTE6 = "cassette6";
	public static final String INTENT_CASSETTE7 = "cassette7";
	public static final String INTENT_CASSETTE8 = "cassette8";



}
