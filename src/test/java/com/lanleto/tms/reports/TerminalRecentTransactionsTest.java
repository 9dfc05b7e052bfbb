/*
 * Checks the recent-transactions report for terminal NW100001. One test opens it through menu
 * entry 14 and a search for "pike". That list holds a header view followed by transaction strings,
 * newest first, with labels laid out by tab characters. The other test starts the screen straight
 * from a TerminalId extra and interrupts it while it loads. It then recreates the screen and
 * checks that the header belongs to the new screen.
 */
package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TerminalRecentTransactionsTest extends AppTestBase {

	@Test
	public void listsTheLatestTransactionsNewestFirst() throws Exception {
		TerminalRecentTransactions recent = menuEntry(mainMenu("operator", "operator1"), 14);
		search(recent, "pike");
		waitFor(() -> recent.getListAdapter() != null);
		ListAdapter list = recent.getListAdapter();
		assertEquals("NW100001 - Pike Market Deli",
				((TextView) list.getView(0, null, recent.getListView()).findViewById(R.id.terminal_id_location)).getText().toString());
		// The six rows are the header at position 0 and five transactions at positions 1 to 5.
		assertEquals(6, list.getCount());
		// Item 1 is the newest transaction, so its date and time are the latest in the list.
		assertTrue(((String) list.getItem(1)).startsWith("Tran. Date:\t\t12/10/2026\nTran. Time:\t\t08:05 AM\nType:\t\t\t\t\t\tWithdrawal\n"));
		assertTrue(((String) list.getItem(1)).endsWith("Amount:\t\t\t\t\t$80.00\nInput:\t\tContactless"));
		assertTrue(((String) list.getItem(4)).contains("Seq #:\t\t\t\t\t\t3384\nResponse:\t\t\tApproved"));
		// The last item is the oldest, a denied transaction.
		assertTrue(((String) list.getItem(5)).contains("Response:\t\t\tDenied"));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		ActivityController<TerminalRecentTransactions> c = Robolectric.buildActivity(TerminalRecentTransactions.class,
				new Intent(Intent.ACTION_VIEW).setClass(global, TerminalRecentTransactions.class).putExtra("TerminalId", "NW100001"));
		// The screen must still reach its full six rows after being interrupted while loading.
		whileLoading(c::setup, true, true, a -> a.getListAdapter() != null && a.getListAdapter().getCount() == 6);
		c.recreate(); // rotated again, the header is the new screen's
		// The header view must be built with the current activity as its context, not a destroyed
		// one.
		assertSame(c.get(), c.get().getListAdapter().getView(0, null, c.get().getListView()).getContext());
	}
}
