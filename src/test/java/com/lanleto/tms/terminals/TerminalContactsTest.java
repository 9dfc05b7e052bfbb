/*
 * Robolectric tests drive the terminal contacts list and its editor against the data in
 * server.store, covering paging, adding, editing, deleting, field checks, a read-only user and
 * reloading after the screen is recreated or left. Each list comes from contacts, which writes the
 * page size under pref_results_load in the default shared preferences before the list opens from a
 * terminal overview's Contacts option. editor then opens the update screen from a row or from the
 * new-contact menu item. Tests that change server.store do so before the list is built, so the
 * first load already sees the change.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TerminalContactsTest extends AppTestBase {

	/** The terminal's overview, its Contacts option and the contacts' first page of pageSize rows. */
	private TerminalContacts contacts(String user, String text, int pageSize) throws Exception {
		// commit writes synchronously, so the page size is stored before the list screen reads it.
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", String.valueOf(pageSize)).commit();
		TerminalContacts c = overviewOption(overview(user, text), "Contacts");
		// The list is only usable once its adapter exists, which happens after the first page has
		// arrived.
		waitFor(() -> c.getListAdapter() != null);
		return c;
	}

	/** Opens the editor from the list (a row, or the new contact menu item when row is -1) and waits for its lists. */
	private TerminalContactUpdate editor(TerminalContacts list, int row) throws Exception {
		// A row of -1 stands for the new-contact menu item instead of a list row.
		if (row < 0)
			shadowOf(list).clickMenuItem(R.id.menu_newcontact);
		else
			list.getListView().performItemClick(null, row + 1, 0);
		TerminalContactUpdate u = next(list);
		// The contact type spinner gets its adapter later than the layout, and the tests select
		// from it, so both must exist before the editor is returned.
		waitFor(() -> u.findViewById(R.id.contact_type) != null && ((Spinner) u.findViewById(R.id.contact_type)).getAdapter() != null);
		return u;
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void theListLoadsPageAfterPageUpToTheLastContact() throws Exception {
		// With pages of two and five stored contacts, the first page shows two rows, and each
		// scroll to the end adds a page, giving 4 and then 5 rows.
		TerminalContacts c = contacts("operator", "pike", 2);
		// Position 0 of the list view's adapter is the header with the terminal id and location;
		// getListAdapter leaves it out, so its count below is 5.
		assertEquals("NW100001 - Pike Market Deli", ((TextView) c.getListView().getAdapter().getView(0, null, null)).getText().toString());
		scrollToEnd(c);
		scrollToEnd(c);
		// The second argument of rows selects a text of each row; in these tests 0, 1 and 2 give
		// the name, the contact type and the phone.
		assertEquals(List.of("Dana Whitfield", "Luis Ortega", "Priya Nair", "Sam Becker", "June Park"), rows(c, 0));
		assertEquals(5, c.getListAdapter().getCount());
		assertEquals("Contact Type: Technician", rows(c, 1).get(4));
	}

	@Test
	public void wholePagesEndAtTheEmptyPageAfterThem() throws Exception {
		// Removing the fifth contact leaves two full pages of two; the third scroll gets an empty
		// page, which must end the loading without adding rows, so the count stays 4.
		server.store.getAsJsonObject("contacts").getAsJsonArray("NW100001").remove(4);
		TerminalContacts c = contacts("operator", "pike", 2);
		scrollToEnd(c);
		scrollToEnd(c);
		scrollToEnd(c);
		assertEquals(List.of("Dana Whitfield", "Luis Ortega", "Priya Nair", "Sam Becker"), rows(c, 0));
		assertEquals(4, c.getListAdapter().getCount());
	}

	@Test
	public void aContactIsAddedEditedAndDeleted() throws Exception {
		// A page size of 25 loads every contact at once, so a newly added contact lands at index
		// 5, after the five stored ones.
		TerminalContacts list = contacts("operator", "pike", 25);
		TerminalContactUpdate u = editor(list, -1);
		fill(u, R.id.first_name, "Mia");
		fill(u, R.id.last_name, "Chen");
		// The phone is typed with dots, and the row later shows it as (206) 555-0199, so only its
		// ten digits count.
		fill(u, R.id.phone, "206.555.0199");
		((Spinner) u.findViewById(R.id.contact_type)).setSelection(1);
		u.findViewById(R.id.save).performClick();
		finishInto(list, u);
		assertEquals("Contact added.", ShadowToast.getTextOfLatestToast());
		assertEquals("Mia Chen", rows(list, 0).get(5));
		assertEquals("Contact Type: Manager", rows(list, 1).get(5));
		assertEquals("(206) 555-0199", rows(list, 2).get(5));

		// Row 5 is the contact added above, and the editor opens with its stored fields filled in.
		u = editor(list, 5);
		assertEquals("Chen", ((EditText) u.findViewById(R.id.last_name)).getText().toString());
		fill(u, R.id.last_name, "Chen-Lee");
		u.findViewById(R.id.save).performClick();
		finishInto(list, u);
		assertEquals("Contact saved.", ShadowToast.getTextOfLatestToast());
		assertEquals("Mia Chen-Lee", rows(list, 0).get(5));

		u = editor(list, 5);
		u.findViewById(R.id.delete).performClick();
		// Delete asks for confirmation, and only the positive button removes the contact.
		press(DialogInterface.BUTTON_POSITIVE);
		finishInto(list, u);
		assertEquals("Contact deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Dana Whitfield", "Luis Ortega", "Priya Nair", "Sam Becker", "June Park"), rows(list, 0));
	}

	@Test
	public void theEditorRefusesEmptyOrWrongFields() throws Exception {
		TerminalContacts list = contacts("operator", "pike", 25);
		// The checks run in order: a missing first name is refused first, then a phone without ten
		// digits, and last the contact type.
		TerminalContactUpdate u = editor(list, -1);
		fill(u, R.id.last_name, "Chen");
		fill(u, R.id.phone, "2065550199");
		u.findViewById(R.id.save).performClick();
		assertEquals("Enter the first name.", ShadowToast.getTextOfLatestToast());
		fill(u, R.id.first_name, "Mia");
		// 555-0199 has seven digits.
		fill(u, R.id.phone, "555-0199");
		u.findViewById(R.id.save).performClick();
		assertEquals("The phone number must have 10 digits.", ShadowToast.getTextOfLatestToast());
		// The contact type was never chosen, so it stays at position 0, Owner, which the terminal
		// already has.
		fill(u, R.id.phone, "2065550199");
		u.findViewById(R.id.save).performClick();
		assertEquals("This terminal already has an owner.", ShadowToast.getTextOfLatestToast());
		// A refused save keeps the editor open, and the server still holds exactly the five stored
		// contacts.
		assertFalse(u.isFinishing());
		assertEquals(5, server.store.getAsJsonObject("contacts").getAsJsonArray("NW100001").size());
	}

	@Test
	public void aViewerSeesTheContactsButMayNotChangeThem() throws Exception {
		TerminalContacts list = contacts("viewer", "ferry", 25);
		assertEquals(List.of("Ray Holm"), rows(list, 0));
		// Position 1 is the first contact, after the header.
		list.getListView().performItemClick(null, 1, 0);
		assertEquals("Can not edit Contact", ShadowToast.getTextOfLatestToast());
		shadowOf(list).clickMenuItem(R.id.menu_newcontact);
		assertEquals("Can not insert new contacts", ShadowToast.getTextOfLatestToast());
		// Neither the row nor the menu item may start the editor for this user.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aPageThatFailsToLoadAddsNothing() throws Exception {
		server.store.getAsJsonObject("contacts").getAsJsonArray("NW100001").get(4).getAsJsonObject().add("Phone", new JsonObject());
		TerminalContacts c = contacts("operator", "pike", 2);
		scrollToEnd(c);
		scrollToEnd(c);
		assertEquals(List.of("Dana Whitfield", "Luis Ortega", "Priya Nair", "Sam Becker"), rows(c, 0));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// The TerminalId extra names the terminal directly, without an overview; the last argument
		// is the condition that counts as loaded.
		TerminalContacts c = whileLoading(() -> Robolectric.buildActivity(TerminalContacts.class,
				new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW100001")).setup(), true, true, a -> a.getListAdapter() != null);
		assertEquals("Dana Whitfield", rows(c, 0).get(0));
	}

	@Test
	public void aSearchedTerminalWithoutItsLocationLoads() throws Exception {
		mainMenu("operator", "operator1");
		// The last path segment decodes to "NW100001 -", a terminal id followed by a separator
		// with no location name after it; the screen must still find the terminal.
		TerminalContacts c = start(TerminalContacts.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.lanleto.tms/terminals/NW100001%20-")));
		waitFor(() -> c.getListAdapter() != null);
		assertEquals("Dana Whitfield", rows(c, 0).get(0));
	}

	@Test
	public void theEditorRotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// The editor takes its terminal from the extra terminalID and opens empty for a new
		// contact when NewContact is true.
		TerminalContactUpdate u = whileLoading(() -> Robolectric.buildActivity(TerminalContactUpdate.class,
				new Intent(Intent.ACTION_VIEW).putExtra("terminalID", "NW100001").putExtra("NewContact", true)).setup(), true, true,
				a -> a.findViewById(R.id.contact_type) != null && ((Spinner) a.findViewById(R.id.contact_type)).getAdapter() != null);
		// Owner is the first contact type, which is also the default that the refusal test relies
		// on.
		assertEquals("Owner", ((Spinner) u.findViewById(R.id.contact_type)).getAdapter().getItem(0).toString());
	}
}
