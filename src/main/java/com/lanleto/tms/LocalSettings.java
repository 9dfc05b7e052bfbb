/*
 * Settings screen built from the preferences XML resource. It also defines the preference key
 * constants that other classes use, including the Remember Me, scrambled-flag and password keys
 * Entry reads. onCreate links the privacy-policy entry to a URL stored in preferences. It limits
 * results per load to 25, asks for confirmation when Remember Me is unchecked, and keeps the
 * auto-rotation checkbox in step with the system accelerometer-rotation setting, reading it once
 * when the screen opens and writing it on each change.
 */
package com.lanleto.tms;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

public class LocalSettings extends PreferenceActivity {
	public static final String REMEMBER = "remember_me";
	public static final String SCRAMBLED = "password_encrypted";
	public static final String PASSWORD = "password";
	public static final String USERNAME = "username";
    public static final String AUTO_ORIENTATION_ENABLED = "auto_orientation_enabled";
    public static final String LOADLIMIT = "pref_results_load";
    public final static String POPUPIMAGEPATH = "popupImagePath";
    public final static String PRIVACY_POLICY_SHOWDATE =	"privacyPolicyshowDate";
    public final static String PRIVACY_POLICY_PATH =	"PrivacyPolicyPath";
    public final static String SHOWPOPUP =	"showPopup";
	public final static String SHOWDATE = "showDate";

	//Favorites configuration options
	public static final String FAVORITES_SORT_ORDER = "fav_sort_order";

	public static final String LAST_VERSION_RECEIVED = "last_version_received";

	public CheckBoxPreference autoRotation;
    public CheckBoxPreference rememberMe;
    public EditTextPreference recordsPerLoad;
    private SharedPreferences _prefs;
    private ContentResolver cr;
	private String _privacyPolicyPath;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// get the prefs
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);


		// The key read here is "privacyPolicyPath", with an empty default, which then becomes the
		// data URI of the privacy-policy entry's view intent.
		_privacyPolicyPath = _prefs.getString("privacyPolicyPath", "");

        addPreferencesFromResource(R.xml.preferences);

		Preference privacyPolicy = findPreference(getString(R.string.privacy_policy));

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(_privacyPolicyPath));
		privacyPolicy.setIntent(i);

        recordsPerLoad = (EditTextPreference) this.findPreference(LOADLIMIT);
        recordsPerLoad.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // Returning false rejects the change, so nothing is saved. Non-numeric text is
            // rejected silently. A value above 25 shows a toast and stores "25" through setText
            // instead: for example, entering 40 saves 25. Zero and negative values pass.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean retCode = true;

                int requested;
                try {
                    requested = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (requested > 25) {
                    Toast.makeText(getBaseContext(), "Results per load is limited to a maximum of 25 per page.", Toast.LENGTH_LONG).show();
                    recordsPerLoad.setText("25");
                    retCode = false;
                }

                return retCode;
            }
        });

        // Establish remember me handler
        rememberMe = (CheckBoxPreference)this.findPreference(REMEMBER);
        rememberMe.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // The change is always accepted, so unchecking is saved before the dialog is answered.
            // The dialog appears only when the box is being unchecked.
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean remember = Boolean.valueOf(newValue.toString());

                if (remember == false) {
                    // Ask for confirmation; "No" restores the checkbox
                    AlertDialog.Builder builder = new AlertDialog.Builder(LocalSettings.this);
                    builder.setTitle(R.string.pref_remember_alert_title)
                            .setMessage(R.string.pref_remember_alert)
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    AlertDialog ad = (AlertDialog)dialog;
                                    if (ad.isShowing()){
                                        ad.dismiss();
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    AlertDialog ad = (AlertDialog)dialog;
                                    if (ad.isShowing()){
                                        ad.dismiss();
                                    }
                                    // "No" undoes the saved change by checking the box again,
                                    // which stores true. "Yes" only closes the dialog, and the
                                    // stored password is not touched here.
                                    rememberMe.setChecked(true);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                return true;
            }
        });

        autoRotation = (CheckBoxPreference)this.findPreference(AUTO_ORIENTATION_ENABLED);
        autoRotation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // cr is assigned later in onCreate, but this listener only runs on a user change after
            // onCreate has finished, so cr is set by then.
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                boolean rotateWhenTilted = Boolean.valueOf(newValue.toString());
                try {
                    // Writing a system setting can throw, for example a SecurityException without
                    // write-settings permission. The exception is only printed and true is still
                    // returned, so the checkbox can disagree with the device.
                    Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, rotateWhenTilted ? 1 : 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                return true;
            }
        });

        // Defaults to 1, so when the system value cannot be read the checkbox is disabled but
        // still shown as checked.
        int autoRotate = 1;
        // Check auto rotation setting for the phone (0 means it is off, 1 means it is on)
        cr = getContentResolver();

        try {
            autoRotate = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION);
        }
        catch (Settings.SettingNotFoundException snfe) {
            snfe.printStackTrace();

            autoRotation.setEnabled(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            autoRotation.setEnabled(false);
        }
        // Now correlate to checkbox
        if (autoRotate==1) {
            autoRotation.setChecked(true);
        }
        else {
            autoRotation.setChecked(false);
        }

    }

}
