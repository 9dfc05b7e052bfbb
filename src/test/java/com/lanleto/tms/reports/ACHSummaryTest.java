/*
 * Robolectric tests of the ACH summary report, main menu entry 12. An account is chosen through
 * the screen's search suggestions: suggest returns a cursor of matches, and pick turns a row into
 * the intent the screen receives. The tests cover searching by date, suggestions limited to the
 * user's own accounts, an expired session during a suggestion query sending the user to ReLogin,
 * and a recreated report that keeps its account for the favourite and cancel buttons.
 */
package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.ListAdapter;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;
import com.lanleto.tms.security.ReLogin;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ACHSummaryTest extends AppTestBase {

	@Test
	public void listsTheEntriesOfTheChosenAccountAndDate() throws Exception {
		ACHSummary ach = menuEntry(mainMenu("operator", "operator1"), 12);
		Cursor c = suggest(ACHSummary.class, "northwind");
		assertEquals(List.of("Northwind Downtown Settlement", "Northwind Airport Settlement"), texts(c));
		c.moveToFirst();
		newIntent(ach, pick(c));
		waitFor(() -> ach.getListAdapter() != null);
		assertEquals("Northwind Downtown Settlement", text(ach, R.id.terminal_id_location));

		// The month argument is zero-based, so 11 is the twelfth month, as the date label asserted
		// below shows.
		pickDate(ach.findViewById(R.id.date), 2026, 11, 10);
		// The current adapter is kept so the wait can tell when the search has replaced it.
		ListAdapter first = ach.getListAdapter();
		ach.findViewById(R.id.search).performClick();
		waitFor(() -> ach.getListAdapter() != first);
		assertEquals(1, ach.getListAdapter().getCount()); // a day without entries

		pickDate(ach.findViewById(R.id.date), 2026, 11, 9);
		assertEquals("December 9, 2026", text(ach, R.id.date));
		ach.findViewById(R.id.search).performClick();
		// A day with entries gives three rows: item 1 is one account's formatted totals, and item
		// 2 belongs to another account.
		waitFor(() -> ach.getListAdapter().getCount() == 3);
		assertEquals("Account Name:\nPike Market Deli LLC\n\nRouting #:\t125000024\nAccount #:\t4401229981\nVault Cash:\t$3,260.00\n"
				+ "Other:\t\t\t$87.50\nTotal:\t\t\t$3,347.50", ach.getListAdapter().getItem(1));
		assertTrue(((String) ach.getListAdapter().getItem(2)).contains("Union Station Retail"));
	}

	@Test
	public void suggestsOnlyTheUsersAccountsAndSendsAnExpiredSessionToReLogin() throws Exception {
		menuEntry(mainMenu("operator", "operator1"), 12);
		assertEquals(List.of(), texts(suggest(ACHSummary.class, "harbor"))); // partner 20's account
		server.store.getAsJsonArray("sessions").remove(0);
		// With the session gone, the suggestion query returns a null cursor, and ReLogin is
		// started from the application, so the started intent is read from the application's
		// shadow.
		assertNull(suggest(ACHSummary.class, "northwind"));
		assertEquals(ReLogin.class.getName(), shadowOf(global).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRotatedReportKeepsItsAccountAndItsButtonsActOnIt() throws Exception {
		menu = mainMenu("operator", "operator1");
		Cursor account = suggest(ACHSummary.class, "northwind");
		account.moveToFirst();
		ActivityController<ACHSummary> c = Robolectric.buildActivity(ACHSummary.class, pick(account)).setup();
		// The cancel button is awaited before and after recreate so the screen has built its views
		// before the test acts on them.
		waitFor(() -> c.get().findViewById(R.id.cancel) != null);
		c.recreate();
		waitFor(() -> c.get().findViewById(R.id.cancel) != null);
		assertEquals("Northwind Downtown Settlement", text(c.get(), R.id.terminal_id_location));
		saveFavourite(c.get());
		c.get().findViewById(R.id.cancel).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals(List.of("Northwind Downtown Settlement"), favourites(menu));
	}
}
