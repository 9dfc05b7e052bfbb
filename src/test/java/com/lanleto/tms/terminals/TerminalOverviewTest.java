/*
 * Covers the terminal overview screen against the test server. The tests check the search
 * suggestions and picking one, and re-login once the session is gone. They check every field shown
 * for NW100001, the links and options with the extras each started screen receives, and a viewer's
 * smaller option set with hidden statistics. Favourites, hidden or missing server fields,
 * reloading after rotation and refusal of another partner's terminal are covered too. Started
 * screens are checked through the intent Robolectric records rather than by running them.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.JsonParser;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.FavoriteShortcuts;
import com.lanleto.tms.R;
import com.lanleto.tms.data.DataTable;
import com.lanleto.tms.security.ReLogin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TerminalOverviewTest extends AppTestBase {


	/**
	 * Returns the intent the click started, taken from Robolectric's record, so the target screen
	 * is checked without being created.
	 */
	private static Intent click(TerminalOverview o, int id) {
		o.findViewById(id).performClick();
		return shadowOf(o).getNextStartedActivity();
	}

	@Test
	public void searchSuggestsTheUsersTerminalsAndOpensThePickedOne() throws Exception {
		// Main menu entry 1 opens the overview in search mode, as the ACTION_SEARCH check
		// confirms.
		TerminalOverview search = menuEntry(mainMenu("operator", "operator1"), 1);
		assertEquals(Intent.ACTION_SEARCH, search.getIntent().getAction());
		// Both non-matching queries must yield an empty cursor, not null, while "nw1" yields this
		// user's three terminals in id order.
		assertEquals(List.of(), texts(suggest(TerminalOverview.class, "zzz")));
		assertEquals(List.of(), texts(suggest(TerminalOverview.class, "store")));
		Cursor c = suggest(TerminalOverview.class, "nw1");
		assertEquals(List.of("NW100001 - Pike Market Deli", "NW100002 - Union Station Kiosk", "NW100003 - Capitol Hill Grocery"), texts(c));
		// Position 1 is the second suggestion. pick(c) builds the intent for it, and onNewIntent
		// loads that terminal into the running screen, so the cursor is closed only after the
		// intent is built.
		c.moveToPosition(1);
		search.onNewIntent(pick(c));
		c.close();
		waitFor(() -> search.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW100002 - Union Station Kiosk", text(search, R.id.terminal_id_location));
	}

	@Test
	public void searchWithAnExpiredSessionSendsToReLogin() throws Exception {
		menuEntry(mainMenu("operator", "operator1"), 1);
		// Removing the first stored session ends the login. suggest then returns null and the app
		// starts ReLogin through the application context, not the screen.
		server.store.getAsJsonArray("sessions").remove(0);
		assertNull(suggest(TerminalOverview.class, "nw1"));
		assertEquals(ReLogin.class.getName(), shadowOf(global).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void overviewShowsTheTerminal() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		assertEquals("NW100001 - Pike Market Deli", text(o, R.id.terminal_id_location));
		// The address keeps a line break between its two lines and no space after the comma.
		assertEquals("1501 Pike Pl\nSeattle,WA 98101", text(o, R.id.terminal_address));
		assertEquals("Hyosung - HALO II", text(o, R.id.terminal_make_model));
		assertEquals("$3.50 or 3.50% Lesser", text(o, R.id.terminal_credit_card_surcharge_markup));
		assertEquals("Active", text(o, R.id.terminal_status));
		assertEquals("Northwind Payments", text(o, R.id.terminal_partner));
		// The partner field is disabled for this user; for admin in
		// alertsAndPartnerLinksOpenTheirScreens the same field opens the partner screen.
		assertFalse(o.findViewById(R.id.terminal_partner).isEnabled());
		assertEquals("Alerts: Settlement Change, Pending Dispute", text(o, R.id.terminal_alerts));
		assertEquals("$12,840.00", text(o, R.id.terminal_balance));
		assertEquals("12/10/2026 08:15 AM", text(o, R.id.terminal_last_communication));
		assertEquals("12/10/2026 08:05 AM", text(o, R.id.terminal_last_transaction));
		assertEquals("3308", text(o, R.id.terminal_last_transaction_card));
		assertEquals("2", text(o, R.id.bday_total_trans));
		assertEquals("$80.00", text(o, R.id.bday_total_dispensed));
		assertEquals("6", text(o, R.id.mtd_total_approved));
		assertEquals("0.6", text(o, R.id.avg_tran_rate_per_day));
		assertEquals("145.9", text(o, R.id.avg_days_cash_load));
		// The location photo is a stored 3-pixel-wide bitmap, while the other-photo link, with
		// nothing stored, keeps the camera drawable.
		BitmapDrawable photo = (BitmapDrawable) ((ImageButton) o.findViewById(R.id.terminal_photo_location)).getDrawable();
		assertEquals(3, photo.getBitmap().getWidth());
		assertEquals(R.drawable.camera, shadowOf(((ImageButton) o.findViewById(R.id.terminal_photo_other)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void eachOptionOpensItsScreenForTheTerminal() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_options_label).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		List<Class<?>> screens = List.of(TerminalMasterKeys.class, TerminalGeneralInfo.class, TerminalSettlementDetails.class,
				TerminalCashManagement.class, TerminalContacts.class, TerminalConfigurationDetails.class, TerminalDisputes.class,
				TerminalNotes.class, TerminalClone.class, TerminalTransactions.class);
		// The dialog has exactly one item per screen, so the loop below reaches every option by
		// position.
		assertEquals(screens.size(), options.getListView().getAdapter().getCount());
		for (int i = 0; i < screens.size(); i++) {
			options.getListView().performItemClick(null, i, i);
			Intent started = shadowOf(o).getNextStartedActivity();
			assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
			assertEquals("NW100001", started.getStringExtra("TerminalId"));
			assertEquals("Pike Market Deli", started.getStringExtra("Location"));
			// Only the clone screen also receives the terminal's make code.
			if (screens.get(i) == TerminalClone.class)
				assertEquals("11", started.getStringExtra("Make"));
		}
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		Intent photo = click(o, R.id.terminal_photo_terminal);
		assertEquals(TerminalViewPhoto.class.getName(), photo.getComponent().getClassName());
		// The terminal link sends category 1 and the signage link category 3. ImageOnDB is read
		// with the opposite default each time, so a missing extra fails both checks.
		assertEquals(1, photo.getIntExtra("Category", 0));
		assertTrue(photo.getBooleanExtra("ImageOnDB", false));
		photo = click(o, R.id.terminal_photo_signage);
		assertEquals(3, photo.getIntExtra("Category", 0));
		assertFalse(photo.getBooleanExtra("ImageOnDB", true));
		Intent transactions = click(o, R.id.terminal_last_transaction);
		assertEquals(TerminalTransactions.class.getName(), transactions.getComponent().getClassName());
		// The last transaction link passes its shown time, and TerminalTransactionsTest shows that
		// the list then opens on that day.
		assertEquals("12/10/2026 08:05 AM", transactions.getStringExtra("LastTransactionDate"));
		assertEquals(TerminalGeneralInfo.class.getName(), click(o, R.id.terminal_edit).getComponent().getClassName());
	}

	@Test
	public void alertsAndPartnerLinksOpenTheirScreens() throws Exception {
		TerminalOverview o = overview("admin", "grocery");
		assertEquals("Alerts: Offline, Low Cash", text(o, R.id.terminal_alerts));
		Intent alerts = click(o, R.id.terminal_alerts);
		assertEquals(TerminalAlerts.class.getName(), alerts.getComponent().getClassName());
		assertEquals("NW100003", alerts.getStringExtra("TerminalId"));
		// The alerts travel in the application's object holder rather than in extras, as a
		// DataTable with one row for each of the two alerts shown.
		assertEquals(2, ((DataTable) global.getObjectHolder()).getRows().size());
		Intent partner = click(o, R.id.terminal_partner);
		assertEquals(PartnerHierarchy.class.getName(), partner.getComponent().getClassName());
		assertEquals("Northwind Payments", partner.getStringExtra("PartnerName"));
	}

	@Test
	public void aViewerGetsItsOptionsAndNoStatistics() throws Exception {
		TerminalOverview o = overview("viewer", "ferry");
		assertEquals("HB300001 - Harbor Ferry Terminal", text(o, R.id.terminal_id_location));
		// For a viewer the statistics block is GONE, not merely empty.
		assertEquals(View.GONE, o.findViewById(R.id.terminal_statistics).getVisibility());
		o.findViewById(R.id.terminal_options_label).performClick();
		List<String> options = new ArrayList<>();
		for (int i = 0; i < ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount(); i++)
			options.add(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(i).toString());
		// A viewer's options keep the order of the full list but lack master keys, general info,
		// cash management, configuration and clone.
		assertEquals(List.of("Settlement", "Contacts", "Disputes", "Notes", "Transactions"), options);
	}

	@Test
	public void theFavouriteMenuItemSavesTheTerminalOnce() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		shadowOf(o).clickMenuItem(R.id.menu_favorite);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog prefills the screen's title and a location-then-id description.
		assertEquals("Terminal Overview", ((EditText) d.findViewById(R.id.favorites_update_classname)).getText().toString());
		EditText description = d.findViewById(R.id.favorites_update_description);
		assertEquals("Pike Market Deli - NW100001", description.getText().toString());
		// An emptied description is refused with a toast. saveFavourite then saves, a second menu
		// press reports it already saved, and the favourites list holds one entry.
		description.setText("");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The description can not be empty.", ShadowToast.getTextOfLatestToast());
		saveFavourite(o);
		shadowOf(o).clickMenuItem(R.id.menu_favorite);
		assertEquals("Favorite is already saved.", ShadowToast.getTextOfLatestToast());
		// Main menu entry 3 is the favourites list; menu is the main menu that mainMenu left in
		// the base class.
		FavoriteShortcuts favorites = menuEntry(menu, 3);
		assertEquals(1, favorites.getListAdapter().getCount());
		assertEquals("Pike Market Deli - NW100001", favorites.getListAdapter().getItem(0).toString());
	}

	@Test
	public void withoutItsHistoryOrCreditMarkupTheTerminalShows() throws Exception {
		// Listing the history-visibility flag under "101" hides the immediate history, and
		// CreditMarkup is removed from the terminal. The balance turns to N/A, while the last
		// transaction and the surcharge markup text still show.
		server.store.getAsJsonObject("overviewHidden").add("101", JsonParser.parseString("[\"isTerminalImmediateHistoryVisible\"]"));
		server.store.getAsJsonObject("overview").getAsJsonObject("NW100001").remove("CreditMarkup");
		TerminalOverview o = overview("operator", "pike");
		assertEquals("N/A", text(o, R.id.terminal_balance));
		assertEquals("12/10/2026 08:05 AM", text(o, R.id.terminal_last_transaction));
		assertEquals("$3.50 or 3.50% Lesser", text(o, R.id.terminal_credit_card_surcharge_markup));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// The overview is built from an id extra alone; readiness is the id and location field
		// existing.
		TerminalOverview o = whileLoading(() -> Robolectric.buildActivity(TerminalOverview.class,
				new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW100001")).setup(), true, true, a -> a.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW100001 - Pike Market Deli", text(o, R.id.terminal_id_location));
	}

	@Test
	public void anotherPartnersTerminalIsRefused() throws Exception {
		TerminalOverview o = menuEntry(mainMenu("viewer", "viewer1"), 1);
		// The viewer's partner does not own NW100001, so the screen finishes with a no-data toast
		// instead of showing it.
		o.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://terminals/terminal/NW100001")));
		waitFor(o::isFinishing);
		assertEquals("No data was returned. Try again.", ShadowToast.getTextOfLatestToast());
	}
}
