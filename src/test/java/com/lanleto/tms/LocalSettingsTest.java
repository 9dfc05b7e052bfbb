/*
 * The settings screen is checked after logging in as viewer with REMEMBER set. A load limit of 30,
 * or an empty one, must come back as 25 with a toast. Turning off remembering must first ask, and
 * declining keeps it on. The privacy-policy row opens the site's page.
 */
package com.lanleto.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LocalSettingsTest extends AppTestBase {

	@Test
	public void settingsRefuseOver25AskBeforeForgettingAndOpenThePrivacyPolicy() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
		// REMEMBER starts on, so tapping its row has something to turn off.
		prefs.edit().putBoolean(LocalSettings.REMEMBER, true).commit();
		MainMenu menu = mainMenu("viewer", "viewer1");
		click(menu, 18);
		LocalSettings settings = next(menu);
		ListView list = settings.getListView();

		for (String limit : new String[] { "30", "" }) {
			// Row 1 opens the load-limit edit dialog, which the text and OK below fill in.
			list.performItemClick(null, 1, 1);
			((EditTextPreference) settings.findPreference(LocalSettings.LOADLIMIT)).getEditText().setText(limit);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Both 30 and the empty value are over or outside the limit and come back stored as
			// "25".
			assertEquals("Results per load is limited to a maximum of 25 per page.", ShadowToast.getTextOfLatestToast());
			assertEquals("25", prefs.getString(LocalSettings.LOADLIMIT, ""));
		}

		list.performItemClick(null, 0, 0);
		assertEquals(global.getString(R.string.pref_remember_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Cancelling the alert leaves REMEMBER as it was, true.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(LocalSettings.REMEMBER, false));

		// Row 3 opens the privacy policy at the server's address.
		list.performItemClick(null, 3, 3);
		assertEquals("http://localhost:8642/TMS/PrivacyPolicy.aspx", shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
