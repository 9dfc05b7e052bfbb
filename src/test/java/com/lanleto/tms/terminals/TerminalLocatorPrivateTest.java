/*
 * Robolectric tests for the signed-in terminal locator: its partner and reporting-group filters,
 * its minimum-balance field, searches by device position or by zip code, the result list and the
 * map of results. The @Before method grants fine-location permission for every test. locator logs
 * in, opens the locator from the main menu and waits for its setup data. A search click starts the
 * list, which rows flattens to one line per terminal. The map tests go on from the list to the map
 * view, and ShadowBubbleDrawable records the colours given to the marker bubbles so the tests can
 * check them.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TerminalLocatorPrivateTest extends AppTestBase {

	/** The user lets the app use the location. */
	@Before
	public void permitLocation() {
		shadowOf(global).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Login → main menu → terminal locator, its setup data loaded. */
	private TerminalLocatorPrivate locator(String user, String password) throws Exception {
		MainMenu menu = mainMenu(user, password);
		TerminalLocatorPrivate locator = menuEntry(menu, 4);
		// The partner spinner appears only after the setup data have loaded.
		waitFor(() -> locator.findViewById(R.id.partner) != null);
		return locator;
	}

	private <T extends Activity> T searchZip(TerminalLocatorPrivate locator, String zip) throws Exception {
		((EditText) locator.findViewById(R.id.zipcode)).setText(zip);
		locator.findViewById(R.id.use_zipcode).performClick();
		return next(locator);
	}

	private static String choices(Activity a, int spinner) {
		Spinner s = a.findViewById(spinner);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++)
			l.add(s.getItemAtPosition(i).toString());
		// Gives the spinner's entries in the form "[a, b]", which the tests compare as one string.
		return l.toString();
	}

	/** The list's rows: terminal, location, balance, alerts, distance. */
	private static String rows(TerminalLocatorPrivateList list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			View v = list.getListAdapter().getView(i, null, list.getListView());
			for (int id : new int[] { R.id.terminal_id, R.id.location_name, R.id.balance, R.id.alerts, R.id.distance })
				b.append(((TextView) v.findViewById(id)).getText()).append(id == R.id.distance ? "\n" : "|");
		}
		return b.toString();
	}

	@Test
	public void findsMyTerminalsAroundMeThatPassTheFilters() throws Exception {
		locate(47.6062, -122.3321);
		TerminalLocatorPrivate locator = locator("operator", "operator1");
		// Each filter starts with a prompt entry at position 0, so selection 1 picks the first
		// real choice.
		assertEquals("[Select a partner, Northwind Payments]", choices(locator, R.id.partner));
		assertEquals("[Select a reporting group, Downtown, Airport]", choices(locator, R.id.reporting_group));
		((Spinner) locator.findViewById(R.id.partner)).setSelection(1);
		((Spinner) locator.findViewById(R.id.reporting_group)).setSelection(1);
		((EditText) locator.findViewById(R.id.minimum_balance)).setText("1000");
		locator.findViewById(R.id.use_location).performClick();
		TerminalLocatorPrivateList list = next(locator);
		assertEquals("NW100002|Union Station Kiosk|$1,520.00|N/A|0.51 miles\n"
				+ "NW100001|Pike Market Deli|$12,840.00|N/A|0.53 miles\n", rows(list));
	}

	@Test
	public void opensTheChosenTerminalAndTheMap() throws Exception {
		TerminalLocatorPrivateList list = searchZip(locator("operator", "operator1"), "98101");
		// Rows are sorted by distance, and a terminal without alerts shows N/A.
		assertEquals("NW100001|Pike Market Deli|$12,840.00|N/A|0.03 miles\n"
				+ "NW100003|Capitol Hill Grocery|$0.00|Offline, Low Balance|0.91 miles\n"
				+ "NW100002|Union Station Kiosk|$1,520.00|N/A|0.95 miles\n", rows(list));
		assertEquals("34", ((TextView) list.getListAdapter().getView(1, null, list.getListView()).findViewById(R.id.hours_inactive)).getText().toString());
		// This list has no header, so position 1 is the second row, NW100003, whose overview opens
		// with that id in TerminalId.
		list.getListView().performItemClick(null, 1, 1);
		Intent overview = shadowOf(list).getNextStartedActivity();
		assertEquals(TerminalOverview.class.getName(), overview.getComponent().getClassName());
		assertEquals("NW100003", overview.getStringExtra("TerminalId"));
		shadowOf(list).clickMenuItem(R.id.menu_map);
		assertEquals(TerminalLocatorMapView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/** Legacy graphics neither keep pixels nor draw view backgrounds: notes the colours IconGenerator gives its bubble. */
	@Implements(className = "com.google.maps.android.ui.BubbleDrawable", isInAndroidSdk = false)
	public static class ShadowBubbleDrawable {
		/**
		 * The list is static, so it collects every colour set during a test, in the order they
		 * were set.
		 */
		static final List<String> colours = new ArrayList<>();
		@RealObject
		Object bubble;

		@Implementation
		protected void setColor(int colour) {
			// %08x writes the colour as eight hex digits, alpha first.
			colours.add(String.format("%08x", colour));
			// The shadow replaces setColor, so the field is set here to keep the colour on the
			// drawable.
			ReflectionHelpers.setField(bubble, "mColor", colour);
		}
	}

	private GoogleMap map(double latitude, double longitude, String minBalance) throws Exception {
		locate(latitude, longitude);
		TerminalLocatorPrivate locator = locator("operator", "operator1");
		((EditText) locator.findViewById(R.id.minimum_balance)).setText(minBalance);
		locator.findViewById(R.id.use_location).performClick();
		TerminalLocatorPrivateList list = next(locator);
		shadowOf(list).clickMenuItem(R.id.menu_map);
		TerminalLocatorMapView view = next(list);
		// The test waits until the map's camera has been set, which happens only after the markers
		// are placed.
		GoogleMap map = ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.map)).map;
		waitFor(() -> map.camera != null);
		return map;
	}

	@Test
	@Config(shadows = ShadowBubbleDrawable.class, instrumentedPackages = "com.google.maps.android.ui")
	public void mapsTheTerminalsInBubblesColouredByTheirAlerts() throws Exception {
		GoogleMap map = map(47.527, -122.32, "");
		List<String> markers = new ArrayList<>();
		for (MarkerOptions m : map.markers)
			markers.add(m.getPosition().latitude + "," + m.getPosition().longitude + " " + ShadowBubbleDrawable.colours.get(markers.size() + 1));
		assertEquals("[47.459,-122.296 ff9933cc, 47.599,-122.33 ff669900, 47.444,-122.301 ff669900, "
				+ "47.6097,-122.3422 ff669900, 47.6152,-122.324 ffcc0000]", markers.toString());
		// The bounds take the lowest and highest coordinates of the markers: latitudes 47.444 to
		// 47.6152 and longitudes -122.3422 to -122.296.
		assertEquals("47.444,-122.3422 47.6152,-122.296", map.camera.bounds.southwest.latitude + "," + map.camera.bounds.southwest.longitude
				+ " " + map.camera.bounds.northeast.latitude + "," + map.camera.bounds.northeast.longitude);
	}

	@Test
	public void centresTheMapOnASingleTerminal() throws Exception {
		// A minimum balance of 20000 leaves one terminal, and the camera then centres on it at
		// zoom 12 instead of fitting bounds.
		GoogleMap map = map(47.45, -122.30, "20000");
		assertEquals(1, map.markers.size());
		assertEquals("47.444,-122.301 12.0", map.camera.target.latitude + "," + map.camera.target.longitude + " " + map.camera.zoom);
	}

	@Test
	public void showsOnlyTheUsersOwnTerminals() throws Exception {
		TerminalLocatorPrivate locator = locator("viewer", "viewer1");
		assertEquals("[Select a partner, Harbor ATM Services]", choices(locator, R.id.partner));
		// The viewer gets only its own partner in the filter and only that partner's terminals in
		// the results.
		assertEquals("HB300001|Harbor Ferry Terminal|$9,100.00|N/A|0.56 miles\n"
				+ "HB300002|Ballard Marina Store|$2,200.00|Offline|5.59 miles\n", rows(searchZip(locator, "98101")));
	}

	@Test
	public void refusesAnEmptyZipCodeAndAMinimumBalanceThatIsNoNumber() throws Exception {
		locate(47.6062, -122.3321);
		TerminalLocatorPrivate locator = locator("operator", "operator1");
		((EditText) locator.findViewById(R.id.zipcode)).setText("");
		locator.findViewById(R.id.use_zipcode).performClick();
		assertEquals("Provide a valid Zip Code", ShadowToast.getTextOfLatestToast());
		((EditText) locator.findViewById(R.id.minimum_balance)).setText(".");
		locator.findViewById(R.id.use_location).performClick();
		assertEquals("Provide a valid minimum balance", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leftWhileLoadingLoadsOnReturn() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		click(menu, 4);
		// The locator's controller is taken from the activity that the menu click started.
		TerminalLocatorPrivate l = whileLoading(() -> nextController(menu), false, true, a -> a.findViewById(R.id.partner) != null);
		assertEquals("[Select a partner, Northwind Payments]", choices(l, R.id.partner));
	}
}
