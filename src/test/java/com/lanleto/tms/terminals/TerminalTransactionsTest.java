/*
 * Tests the transactions list of a terminal. Adapter position 0 is a header holding the terminal,
 * the last transaction link, the date field, the previous button, the date-type spinner and
 * search; each later position is one transaction. rows(t) collects those later items as text, and
 * day(t, date, count) waits for the list that a step asked for. The tests move between days, open
 * by a view URI without a location, reload after rotation, and keep the date type across
 * recreation.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TerminalTransactionsTest extends AppTestBase {

	private static List<String> rows(TerminalTransactions t) {
		List<String> l = new ArrayList<>();
		// Starts at 1 to skip the header at position 0.
		for (int i = 1; i < t.getListAdapter().getCount(); i++)
			l.add(t.getListAdapter().getItem(i).toString());
		return l;
	}

	/** Waits for the list of the day shown in the date field. */
	private List<String> day(TerminalTransactions t, String date, int count) {
		// The count and the time prefix together keep the wait from passing on the old day's list
		// while the new one loads. Count 0 with an empty prefix waits for a day with no rows.
		waitFor(() -> t.getListAdapter() != null && rows(t).size() == count && rows(t).stream().allMatch(r -> r.startsWith("Tran. Time:\t\t" + date)));
		return rows(t);
	}

	@Test
	public void listsTheDayOfTheLastTransactionAndThenTheDaysChosen() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_last_transaction).performClick();
		TerminalTransactions t = next(o);
		List<String> rows = day(t, "12/10/2026", 2);
		// Inflates the header row to read its fields and drive its controls.
		View header = t.getListAdapter().getView(0, null, t.getListView());
		assertEquals("NW100001 - Pike Market Deli", ((TextView) header.findViewById(R.id.terminal_id_location)).getText().toString());
		assertEquals("12/10/2026 08:05 AM", ((TextView) header.findViewById(R.id.terminal_last_transaction)).getText().toString());
		assertEquals("December 10, 2026", ((TextView) header.findViewById(R.id.transaction_date)).getText().toString());
		assertTrue(rows.get(0).contains("07:42 AM\nType:\t\t\t\t\t\t\t\t\t\tTransfer\n"));
		assertTrue(rows.get(1).contains("Seq #:\t\t\t\t\t\t\t\t\t3387\nResponse:\t\t\t\t\tApproved\nTranAmt:\t\t\t\t\t\t$83.00\n"));

		// The previous button moves the list one day back, where the second row is a reversal with
		// a zero amount.
		header.findViewById(R.id.transaction_date_previous).performClick();
		rows = day(t, "12/09/2026", 2);
		assertTrue(rows.get(1).endsWith("Response:\t\t\t\t\tReversed\nTranAmt:\t\t\t\t\t\t$0.00\nReversed:\t\t\t\t\t$40.00"));
		((Spinner) header.findViewById(R.id.calendar_business_date)).setSelection(1);
		rows = day(t, "12/0", 3);
		assertTrue(rows.get(0).startsWith("Tran. Time:\t\t12/08/2026 06:22 PM"));

		// Date picker months are zero-based, so 11 is the twelfth month; searching loads that day,
		// which has no transactions.
		pickDate(header.findViewById(R.id.transaction_date), 2026, 11, 5);
		header.findViewById(R.id.search).performClick();
		day(t, "", 0);
		assertEquals("December 5, 2026", ((TextView) header.findViewById(R.id.transaction_date)).getText().toString());
		TextView last = header.findViewById(R.id.terminal_last_transaction);
		((Spanned) last.getText()).getSpans(0, last.length(), ClickableSpan.class)[0].onClick(last);
		day(t, "12/10/2026", 2);
	}

	@Test
	public void aViewOfTheIdWithAnEmptyLocationLoadsTheTerminal() throws Exception {
		mainMenu("operator", "operator1");
		TerminalTransactions t = Robolectric.buildActivity(TerminalTransactions.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://transactions/terminal/" + Uri.encode("NW100001 -")))).setup().get();
		waitFor(() -> t.getListAdapter() != null);
		View header = t.getListAdapter().getView(0, null, t.getListView());
		assertEquals("NW100001", ((TextView) header.findViewById(R.id.terminal_id_location)).getText().toString());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_last_transaction).performClick();
		// nextController builds the screen from the intent the overview started, so each
		// whileLoading round starts from the same link.
		day(whileLoading(() -> nextController(o), true, true, t -> t.getListAdapter() != null && rows(t).size() == 2), "12/10/2026", 2);
	}

	@Test
	public void rotatedTheHeaderIsTheNewScreensAndKeepsTheDateTypeChosen() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_last_transaction).performClick();
		ActivityController<TerminalTransactions> c = nextController(o);
		day(c.get(), "12/10/2026", 2);
		ListAdapter calendarDay = c.get().getListAdapter();
		((Spinner) calendarDay.getView(0, null, c.get().getListView()).findViewById(R.id.calendar_business_date)).setSelection(1);
		// Changing the date type replaces the adapter, so waiting for a different adapter object
		// marks the reload as done.
		waitFor(() -> c.get().getListAdapter() != calendarDay);
		c.recreate();
		View header = c.get().getListAdapter().getView(0, null, c.get().getListView());
		// After recreate, the header must be built with the new activity as its context and keep
		// business day at position 1.
		assertSame(c.get(), header.getContext());
		assertEquals(1, ((Spinner) header.findViewById(R.id.calendar_business_date)).getSelectedItemPosition());
	}
}
