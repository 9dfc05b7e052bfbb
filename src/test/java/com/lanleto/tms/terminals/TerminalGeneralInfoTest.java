/*
 * Robolectric tests for the terminal general-information form, both editing an existing terminal
 * and adding a new one, with the Geocoding shadow installed for every test. They check the values
 * the form loads, the toasts for refused fields in the order the form checks them, and the
 * favourite dialog. After a save, they check how the saved data shows in the terminal overview, in
 * search suggestions and in the public terminal finder. loaded waits until location_name exists,
 * the first sign that the form has been built.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Geocoding;

@Config(shadows = Geocoding.class)
public class TerminalGeneralInfoTest extends AppTestBase {

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private TerminalGeneralInfo loaded(TerminalGeneralInfo gi) {
		// The form's views only appear once the terminal's data have loaded.
		waitFor(() -> gi.findViewById(R.id.location_name) != null);
		return gi;
	}

	@Test
	public void editFromTheMainMenuSearchShowsInTheOverview() throws Exception {
		shadowOf(global).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainMenu menu = mainMenu("operator", "operator1");
		TerminalGeneralInfo gi = menuEntry(menu, 9);
		search(gi, "union");
		loaded(gi);
		assertEquals("NW100002", text(gi, R.id.terminal_id));
		assertEquals("Union Station Kiosk", text(gi, R.id.location_name));
		assertEquals("T-102", text(gi, R.id.table_version));
		assertEquals("Transit", ((Spinner) gi.findViewById(R.id.location_type)).getSelectedItem().toString());
		// The first cassette value is shown as currency.
		assertEquals("$20.00", text(gi, R.id.cassette1));
		type(gi, R.id.location_name, "Union Station Hall");
		type(gi, R.id.address_line_1, "303 S Jackson St");
		type(gi, R.id.phone, "206.555.0199");
		type(gi, R.id.surcharge_amount, "2.25");
		gi.findViewById(R.id.save).performClick();
		waitFor(gi::isFinishing);
		assertEquals("Terminal information saved.", ShadowToast.getTextOfLatestToast());
		// Robolectric does not pass results between activities, so the menu receives the form's
		// result intent by hand; the menu then starts the overview.
		shadowOf(menu).receiveResult(new Intent(Intent.ACTION_VIEW).setClass(global, TerminalGeneralInfo.class), Activity.RESULT_OK, shadowOf(gi).getResultIntent());
		TerminalOverview o = next(menu);
		waitFor(() -> o.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW100002 - Union Station Hall", text(o, R.id.terminal_id_location));
		assertEquals("303 S Jackson St\nSeattle,WA 98104", text(o, R.id.terminal_address));
		// The phone typed with dots is shown as its ten digits in (xxx) xxx-xxxx form.
		assertEquals("(206) 555-0199", text(o, R.id.terminal_phone));
		assertEquals("$2.25", text(o, R.id.terminal_surcharge_fee));
		// the public finder (Entry → Tools) shows the saved surcharge too
		Activity entry = entry();
		entry.findViewById(R.id.entry_tools).performClick();
		Activity tools = next(entry);
		tools.findViewById(R.id.entry_finderbutton).performClick();
		Activity finder = next(tools);
		// Searching the finder by the terminal's zip code must list the renamed terminal with its
		// new surcharge.
		type(finder, R.id.zipcode, "98104");
		finder.findViewById(R.id.use_zipcode).performClick();
		ListActivity list = next(finder);
		assertEquals("Union Station Hall\nSurcharge Fee:\t\t\t$2.25\n0 miles.", ((TextView) list.getListAdapter().getView(0, null, list.getListView())).getText().toString());
	}

	@Test
	public void fromTheOverviewBadFieldsAreRefusedAndTheFavouriteIsSaved() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_options_label).performClick();
		// Position 1 of the overview's options dialog opens this form; the test then starts the
		// intent that the overview launched.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		TerminalGeneralInfo gi = loaded(start(TerminalGeneralInfo.class, shadowOf(o).getNextStartedActivity()));
		assertEquals("Pike Market Deli", text(gi, R.id.location_name));
		// A single space counts as an empty location name.
		type(gi, R.id.location_name, " ");
		gi.findViewById(R.id.save).performClick();
		assertEquals("Enter the location name.", ShadowToast.getTextOfLatestToast());
		type(gi, R.id.location_name, "Pike Market Deli");
		// 555-0101 has seven digits, so it is refused.
		type(gi, R.id.phone, "555-0101");
		gi.findViewById(R.id.save).performClick();
		assertEquals("The phone number must have 10 digits.", ShadowToast.getTextOfLatestToast());
		// A refused save leaves the form open.
		assertFalse(gi.isFinishing());
		shadowOf(gi).clickMenuItem(R.id.menu_favorite);
		// The favourite dialog's description starts as the location name followed by the terminal
		// id.
		assertEquals("Pike Market Deli - NW100001", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.favorites_update_description)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favorite saved!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addTerminalFromMyLocationThenSearchAndOpenIt() throws Exception {
		shadowOf(global).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// locate sets the device position that the use_current_location button reads.
		locate(47.6741, -122.1216);
		MainMenu menu = mainMenu("operator", "operator1");
		TerminalGeneralInfo gi = loaded(menuEntry(menu, 7));
		// This menu entry opens the form empty, titled as a new terminal.
		assertEquals("New Terminal", gi.getTitle().toString());
		assertEquals("", text(gi, R.id.location_name));
		gi.findViewById(R.id.use_current_location).performClick();
		// The position is turned into an address, and the toast asks the user to review the filled
		// fields.
		assertEquals("Address updated. Review it before saving.", ShadowToast.getTextOfLatestToast());
		assertEquals("16011 NE 36th Way", text(gi, R.id.address_line_1));
		assertEquals("Redmond", text(gi, R.id.city));
		assertEquals("98052", text(gi, R.id.zipcode));
		assertEquals("Washington", ((Spinner) gi.findViewById(R.id.state)).getSelectedItem().toString());
		type(gi, R.id.location_name, "Redmond Town Market");
		type(gi, R.id.phone, "4255550142");
		gi.findViewById(R.id.save).performClick();
		// A new terminal also needs its owner's first name.
		assertEquals("Enter the first name of the terminal owner.", ShadowToast.getTextOfLatestToast());
		type(gi, R.id.terminal_owner_firstname, "Dana");
		type(gi, R.id.terminal_owner_lastname, "Whitfield");
		type(gi, R.id.terminal_owner_phone, "4255550177");
		gi.findViewById(R.id.save).performClick();
		// The form's fields pass here, but the save is still refused; the test then chooses
		// position 3 in the first cassette's picker, and the next save succeeds.
		assertEquals("The data was not saved. Try again.", ShadowToast.getTextOfLatestToast());
		gi.findViewById(R.id.cassette1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		gi.findViewById(R.id.save).performClick();
		// The save finishes later, so the test waits for the success dialog's title rather than
		// checking it at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Add Terminal Successful".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Terminal ID NW100004 was created.", shadowOf(done).getMessage().toString());
		// Confirming the dialog opens the new terminal's overview.
		press(DialogInterface.BUTTON_POSITIVE);
		TerminalOverview o = next(gi);
		waitFor(() -> o.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW100004 - Redmond Town Market", text(o, R.id.terminal_id_location));
		assertEquals("16011 NE 36th Way\nRedmond,WA 98052", text(o, R.id.terminal_address));
		// A suggestion search for "redmond" finds only the new terminal.
		assertEquals(List.of("NW100004 - Redmond Town Market"), texts(suggest(TerminalOverview.class, "redmond")));
	}

	@Test
	public void myLocationOfATwoLineAddressFillsAddressLine1() throws Exception {
		shadowOf(global).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// This position maps to an address given on two lines, and its first line must land in
		// address_line_1.
		locate(47.0379, -122.9007);
		TerminalGeneralInfo gi = loaded(menuEntry(mainMenu("operator", "operator1"), 7));
		gi.findViewById(R.id.use_current_location).performClick();
		assertEquals("416 Sid Snyder Ave SW", text(gi, R.id.address_line_1));
		assertEquals("Olympia", text(gi, R.id.city));
	}

	@Test
	public void aTerminalWithoutCreditMarkupOrPercentShows() throws Exception {
		// Without CreditMarkup in the stored overview, the form shows 0.00 instead of failing.
		server.store.getAsJsonObject("overview").getAsJsonObject("NW200002").remove("CreditMarkup");
		mainMenu("operator", "operator1");
		TerminalGeneralInfo gi = loaded(start(TerminalGeneralInfo.class, new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW200002")));
		assertEquals("0.00", text(gi, R.id.terminal_credit_card_surcharge_markup));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		TerminalGeneralInfo gi = whileLoading(() -> Robolectric.buildActivity(TerminalGeneralInfo.class,
				new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW100001")).setup(), true, true, g -> g.findViewById(R.id.location_name) != null);
		assertEquals("Pike Market Deli", text(gi, R.id.location_name));
	}
}
