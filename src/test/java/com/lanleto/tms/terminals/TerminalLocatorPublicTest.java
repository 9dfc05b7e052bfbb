/*
 * Robolectric tests for the public terminal finder, reached from the entry screen through Tools
 * without logging in. They cover searches by device position or by zip code, list rows that show
 * name, surcharge and distance, the screen for a chosen terminal, and the toasts for searches the
 * finder refuses. The @Before method grants location permission for every test. searchZip types a
 * zip code and clicks search, and each caller takes the started list itself.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TerminalLocatorPublicTest extends AppTestBase {

	/** The user lets the app use the location. */
	@Before
	public void permitLocation() {
		shadowOf(global).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Entry → Tools → terminal finder, without logging in. */
	private TerminalLocatorPublic finder() throws Exception {
		Activity entry = entry();
		entry.findViewById(R.id.entry_tools).performClick();
		Activity tools = next(entry);
		tools.findViewById(R.id.entry_finderbutton).performClick();
		return next(tools);
	}

	private static String row(ListActivity list, int i) {
		return ((TextView) list.getListAdapter().getView(i, null, list.getListView())).getText().toString();
	}

	private void searchZip(TerminalLocatorPublic finder, String zip) {
		((EditText) finder.findViewById(R.id.zipcode)).setText(zip);
		finder.findViewById(R.id.use_zipcode).performClick();
	}

	@Test
	public void findsTheNearestTerminalsAroundMyLocation() throws Exception {
		// Setting pref_results_load to 3 caps the list, so exactly three rows are checked, nearest
		// first.
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", "3").commit();
		locate(47.6062, -122.3321);
		TerminalLocatorPublic finder = finder();
		finder.findViewById(R.id.use_location).performClick();
		TerminalLocatorPublicList list = next(finder);
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals("Harbor Ferry Terminal\nSurcharge Fee:\t\t\t$2.75\n0.38 miles.", row(list, 0));
		assertTrue(row(list, 1).startsWith("Union Station Kiosk\n"));
		assertTrue(row(list, 2).startsWith("Pike Market Deli\n"));
	}

	@Test
	public void showsTheChosenTerminalOfAZipCode() throws Exception {
		TerminalLocatorPublic finder = finder();
		searchZip(finder, "98158");
		TerminalLocatorPublicList list = next(finder);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("SeaTac Concourse B\nSurcharge Fee:\t\t\t$3.50\n0.56 miles.", row(list, 0));
		// Position 1 opens the second terminal, whose entry screen shows its name and full
		// address.
		list.getListView().performItemClick(null, 1, 1);
		TerminalLocatorPublicEntry entry = next(list);
		assertEquals("Airport Parking Plaza", ((TextView) entry.findViewById(R.id.terminal_location_name)).getText().toString());
		assertEquals("3150 S 160th St\nSeaTac, WA 98188", ((TextView) entry.findViewById(R.id.terminal_address)).getText().toString());
	}

	@Test
	public void refusesSearchesItCannotMake() throws Exception {
		TerminalLocatorPublic finder = finder();
		// No position was set with locate, so a search by location is refused.
		finder.findViewById(R.id.use_location).performClick();
		assertEquals("My Location is not available yet. Try again.", ShadowToast.getTextOfLatestToast());
		// A blank zip code is refused at once, while a zip code with no terminals gets its toast
		// after the server replies, so the test waits for it.
		searchZip(finder, " ");
		assertEquals("Provide a valid zip code.", ShadowToast.getTextOfLatestToast());
		searchZip(finder, "00000");
		waitFor(() -> "No terminals located for this location or request timed out.".equals(ShadowToast.getTextOfLatestToast()));
		searchZip(finder, "98052");
		// This zip code still opens a list, which shows a no-data toast and finishes itself.
		TerminalLocatorPublicList list = next(finder);
		assertEquals("No Terminal Locator Data available.", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}
}
