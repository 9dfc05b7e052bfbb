/*
 * Tests the transaction summary of NW100001 (Pike Market Deli). summary() opens it from menu entry
 * 13 and searches for "pike". It picks a start day and a stop day in December 2026, presses search
 * and waits for a new adapter. One totals row is checked against the seed transactions of December
 * 8 to 9. A reversed period yields only the header. Other tests start the screen from extras or
 * from a path segment, and interrupt or recreate it while it loads.
 */
package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TransSummaryTest extends AppTestBase {

	/**
	 * Months are zero-based, so month 11 in pickDate is December; the two days are the period's
	 * ends.
	 */
	private TransSummary summary(int startDay, int stopDay) throws Exception {
		TransSummary summary = menuEntry(mainMenu("operator", "operator1"), 13);
		search(summary, "pike");
		waitFor(() -> summary.getListAdapter() != null);
		pickDate(summary.findViewById(R.id.start_date), 2026, 11, startDay);
		pickDate(summary.findViewById(R.id.stop_date), 2026, 11, stopDay);
		// The adapter from the search is kept so the wait can tell when pressing search has
		// replaced it; waiting for a non-null adapter would succeed at once.
		ListAdapter first = summary.getListAdapter();
		summary.findViewById(R.id.search).performClick();
		waitFor(() -> summary.getListAdapter() != first);
		return summary;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void summarizesTheTerminalsTransactionsOfThePeriod() throws Exception {
		TransSummary summary = summary(8, 9);
		ListAdapter list = summary.getListAdapter();
		// Position 0 is the header with the terminal and period; position 1 is the totals row.
		View header = list.getView(0, null, summary.getListView()), row = list.getView(1, null, summary.getListView());
		assertEquals("NW100001 - Pike Market Deli", text(header, R.id.terminal_id_location));
		assertEquals("December 8, 2026", text(header, R.id.start_date));
		assertEquals("December 9, 2026", text(header, R.id.stop_date));
		assertEquals(2, list.getCount());
		assertEquals("2", text(row, R.id.approved_wd));
		assertEquals("1", text(row, R.id.surcharged_wd));
		assertEquals("0", text(row, R.id.approved_other));
		assertEquals("1", text(row, R.id.denied));
		assertEquals("1", text(row, R.id.reversed));
		// The total adds up as 2 approved withdrawals + 0 other approved + 1 denied + 1 reversed =
		// 4; the one surcharged withdrawal is counted within the approved ones, not added again.
		assertEquals("4", text(row, R.id.total_trans));
		assertEquals("$300.00", text(row, R.id.dispensed));
		// One surcharged withdrawal brings $3.00 in surcharge.
		assertEquals("$3.00", text(row, R.id.surcharged));
	}

	@Test
	public void refusesAStartDateAfterTheStopDate() throws Exception {
		TransSummary summary = summary(9, 8);
		// A start day after the stop day leaves only the header, so no totals row is listed.
		assertEquals(1, summary.getListAdapter().getCount());
	}

	/** The summary of NW100001 from December 8 to 9, 2026, as a favourite opens it. */
	private ActivityController<TransSummary> pike() {
		// Every extra is a string, and month "11" means December; setup() creates, starts and
		// resumes the screen.
		return Robolectric.buildActivity(TransSummary.class, new Intent(Intent.ACTION_VIEW).setClass(global, TransSummary.class).putExtra("TerminalId", "NW100001")
				.putExtra("startY", "2026").putExtra("startM", "11").putExtra("startD", "8").putExtra("stopY", "2026").putExtra("stopM", "11").putExtra("stopD", "9")).setup();
	}

	@Test
	public void aTenCharacterPathSegmentLoadsItsTerminal() throws Exception {
		mainMenu("operator", "operator1");
		// "NW100001 -" is ten characters long; the encoded segment must still load that terminal's
		// id and location.
		TransSummary s = start(TransSummary.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tms://terminals/" + Uri.encode("NW100001 -"))).setClass(global, TransSummary.class));
		waitFor(() -> s.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW100001 - Pike Market Deli", text(s, R.id.terminal_id_location));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnewAndRotatedItsButtonsActOnIt() throws Exception {
		mainMenu("operator", "operator1");
		// The first screen is interrupted while loading and must still reach its two rows.
		whileLoading(this::pike, true, true, a -> a.getListAdapter() != null && a.getListAdapter().getCount() == 2);
		ActivityController<TransSummary> c = pike();
		waitFor(() -> c.get().findViewById(R.id.cancel) != null);
		// A second, fully loaded screen is recreated, so the cancel click below tests that the new
		// screen's button is wired to the new screen.
		c.recreate();
		waitFor(() -> c.get().findViewById(R.id.cancel) != null);
		c.get().findViewById(R.id.cancel).performClick();
		assertTrue(c.get().isFinishing());
	}
}
