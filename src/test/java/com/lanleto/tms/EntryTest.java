/*
 * The start screen is checked after a launch with a remembered password. It checks the version
 * title, the stored version, scrambling of the password on the first start only, and the
 * site-status flag fetched from the server. The once-only what's-new notice and the maintenance
 * alert are counted across three starts. The tools screens and the phone book's dial intent are
 * checked too.
 */
package com.lanleto.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lanleto.tms.errorcodes.TerminalErrorCodes_Make;
import com.lanleto.tms.terminals.TerminalLocatorPublic;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EntryTest extends AppTestBase {

	/**
	 * Counts every dialog shown so far in the test, not just the showing ones, whose message
	 * contains the text. This lets a repeat show up as a count above one.
	 */
	private long shown(String text) {
		return ShadowDialog.getShownDialogs().stream().filter(d -> String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)).count();
	}

	@Test
	public void startShowsTitleWhatsNewOnceScramblesOnceAndMaintenanceWhenSet() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
		// A plain password under REMEMBER lets the first start be seen scrambling it.
		prefs.edit().putBoolean(LocalSettings.REMEMBER, true).putString(LocalSettings.PASSWORD, "operator1").commit();
		Entry entry = entry();
		assertEquals("TMS v2.0.3", entry.getTitle().toString());
		assertEquals(203, prefs.getInt("current_version", 0));
		String scrambled = prefs.getString(LocalSettings.PASSWORD, "");
		assertNotEquals("operator1", scrambled);
		assertEquals("operator1", global.unScramblePassword(scrambled));
		assertTrue(prefs.getBoolean(LocalSettings.SCRAMBLED, false));
		// WebSiteStatus is written once the start's status request has answered; waiting on it
		// keeps the next start from overlapping.
		waitFor(() -> prefs.contains("WebSiteStatus"));

		prefs.edit().remove("WebSiteStatus").commit();
		entry();
		waitFor(() -> prefs.contains("WebSiteStatus"));
		// A second start leaves the scrambled value as it is, so it is not scrambled twice.
		assertEquals(scrambled, prefs.getString(LocalSettings.PASSWORD, ""));
		server.store.getAsJsonObject("settings").addProperty("webSiteStatus", true);
		entry();
		waitFor(() -> shown("scheduled maintenance") > 0);
		// Three starts yield exactly one maintenance alert, raised only after the server's flag
		// turned on, and exactly one what's-new notice.
		assertEquals(1, shown("scheduled maintenance"));
		assertEquals(1, shown(global.getString(R.string.whats_new_details)));
	}

	@Test
	public void dismissingTheWebViewShowsTheStartScreen() {
		Entry entry = entry();
		entry.dismissWebView(null);
		assertNotNull(entry.findViewById(R.id.entry_loginbutton));
	}

	@Test
	public void toolsOpenFinderPhoneBookAndErrorCodes() throws Exception {
		Entry entry = entry();
		entry.findViewById(R.id.entry_tools).performClick();
		Tools tools = next(entry);
		tools.findViewById(R.id.entry_finderbutton).performClick();
		assertEquals(TerminalLocatorPublic.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
		tools.findViewById(R.id.entry_error_codes).performClick();
		assertEquals(TerminalErrorCodes_Make.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
		tools.findViewById(R.id.entry_phonebook).performClick();
		PhoneBook book = next(tools);
		ListView list = book.getListView();
		assertEquals(4, list.getCount());
		assertEquals("Technical Support: 1-800-555-0178", list.getItemAtPosition(1));
		// Row 1 holds "Technical Support: 1-800-555-0178"; clicking it dials that number as a tel:
		// URI.
		list.performItemClick(null, 1, 1);
		Intent dial = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1-800-555-0178", dial.getDataString());
	}
}
