package com.lanleto.tms.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;
import com.lanleto.tms.security.ReLogin;

import org.junit.Test;

public class ACHSummaryTest extends AppTestBase {

	@Test
	public void listsTheEntriesOfTheChosenAccountAndDate() throws Exception {
		ACHSummary search = open(mainMenu("operator", "operator1"), 12);
		String[] ids = suggestions(search, "northwind");
		assertArrayEquals(new String[] { "5001 - Northwind Downtown Settlement", "5002 - Northwind Airport Settlement" }, ids);
		ACHSummary ach = pick(search, ids[0]);
		waitFor(() -> ach.getListAdapter() != null);
		assertEquals("Northwind Downtown Settlement", ((TextView) ach.findViewById(R.id.terminal_id_location)).getText().toString());
		assertEquals(1, ach.getListAdapter().getCount()); // today: no entries

		pickDate(ach.findViewById(R.id.date), 2026, 11, 9);
		assertEquals("December 9, 2026", ((TextView) ach.findViewById(R.id.date)).getText().toString());
		ach.findViewById(R.id.search).performClick();
		waitFor(() -> ach.getListAdapter().getCount() == 3);
		String first = (String) ach.getListAdapter().getItem(1);
		assertEquals("Account Name:\nPike Market Deli LLC\n\nRouting #:\t125000024\nAccount #:\t4401229981\nVault Cash:\t$3,260.00\n"
				+ "Other:\t\t\t$87.50\nTotal:\t\t\t$3,347.50", first);
		assertEquals(true, ((String) ach.getListAdapter().getItem(2)).contains("Union Station Retail"));
	}

	@Test
	public void suggestsOnlyTheUsersAccountsAndSendsAnExpiredSessionToReLogin() throws Exception {
		ACHSummary search = open(mainMenu("operator", "operator1"), 12);
		assertEquals(0, suggestions(search, "harbor").length); // partner 20's account
		server.store.getAsJsonArray("sessions").remove(0);
		assertEquals(0, suggestions(search, "northwind").length);
		assertEquals(ReLogin.class.getName(), shadowOf(global).getNextStartedActivity().getComponent().getClassName());
	}
}
