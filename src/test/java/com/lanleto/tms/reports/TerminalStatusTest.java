/*
 * Drives the terminal status report, opened from menu entry 11 after a login. The page-size
 * preference is set to 2, so the five seed terminals arrive over several pages. Tests scroll to
 * the end until every page is in and no page is pending, then compare the terminal ids in order.
 * Spinners and the Display button re-run the query with another sort or filter. A row click starts
 * the terminal overview. One test starts the screen from a search intent and checks the favourite
 * it saves.
 */
package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSTerminalStatusData;
import com.lanleto.tms.controls.EndlessAdapter;
import com.lanleto.tms.terminals.TerminalOverview;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TerminalStatusTest extends AppTestBase {

	private TerminalStatus status() throws Exception {
		// Two results per load: with five terminals, the complete list needs three pages, and a
		// filter that matches two fills exactly one page.
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", "2").commit();
		return menuEntry(mainMenu("operator", "operator1"), 11);
	}

	/** Scrolls to the end of the list; the terminal ids it shows once no more pages are pending. */
	private static String ids(TerminalStatus status) {
		// Moving to the last row, where a pending row would sit, lets the adapter ask for the next
		// page.
		status.getListView().setSelection(status.getListView().getCount() - 1);
		EndlessAdapter a = (EndlessAdapter) status.getListAdapter();
		// No adapter yet means nothing has loaded; returning "" keeps a waitFor polling.
		if (a == null) return "";
		StringBuilder b = new StringBuilder();
		// superGetCount counts only the loaded data rows, without any extra pending row.
		for (int i = 0; i < a.superGetCount(); i++)
			b.append(((TMSTerminalStatusData) a.getItem(i)).terminalID).append(' ');
		// A count above the data rows means a page is still pending, so "" is returned and only
		// the final, complete id list can match.
		return a.getCount() > a.superGetCount() ? "" : b.toString().trim();
	}

	/**
	 * Picks a spinner position, presses Display and waits until the complete reloaded list equals
	 * the expected ids.
	 */
	private void display(TerminalStatus status, int spinner, int position, String expected) {
		((Spinner) status.findViewById(spinner)).setSelection(position);
		status.findViewById(R.id.display).performClick();
		waitFor(() -> ids(status).equals(expected));
	}

	@Test
	public void pagesThroughTheSortedStatusesAndOpensARowsOverview() throws Exception {
		TerminalStatus status = status();
		// Without a chosen sort, the ids come in ascending order.
		waitFor(() -> ids(status).equals("NW100001 NW100002 NW100003 NW200001 NW200002"));
		assertEquals("Northwind Payments", ((Spinner) status.findViewById(R.id.partner)).getItemAtPosition(1).toString());
		assertEquals("Airport", ((Spinner) status.findViewById(R.id.reporting_group)).getItemAtPosition(2).toString());
		// Sort position 6 reorders the list and puts NW200001 first; the next lines check that
		// row's balance and last transaction date.
		display(status, R.id.sort_options, 6, "NW200001 NW100001 NW100002 NW200002 NW100003");
		TMSTerminalStatusData first = (TMSTerminalStatusData) status.getListAdapter().getItem(0);
		assertEquals("$30,500.00", first.balance);
		assertEquals("2026-12-10 07:58:00", first.lastTransactionDate);

		// List position 1 opens NW200001, the adapter's item 0, so the list view holds one row
		// ahead of the adapter's items.
		shadowOf(status.getListView()).performItemClick(1);
		Intent overview = shadowOf(status).getNextStartedActivity();
		assertEquals(TerminalOverview.class.getName(), overview.getComponent().getClassName());
		assertEquals("NW200001", overview.getStringExtra("TerminalId"));
	}

	@Test
	public void filtersByReportingGroupAndStopsAtTheLastPage() throws Exception {
		TerminalStatus status = status();
		waitFor(() -> ids(status).equals("NW100001 NW100002 NW100003 NW200001 NW200002"));
		display(status, R.id.reporting_group, 2, "NW200001 NW200002"); // a full page: page 2 is asked for and comes empty
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		status();
		// status() has logged in and set the page size; this builds a second screen from a plain
		// view intent, which whileLoading interrupts.
		whileLoading(() -> Robolectric.buildActivity(TerminalStatus.class, new Intent(Intent.ACTION_VIEW).setClass(global, TerminalStatus.class)).setup(),
				true, true, a -> ids(a).equals("NW100001 NW100002 NW100003 NW200001 NW200002"));
	}

	@Test
	public void theFavouriteOfAScreenOpenedBySearchIsTheWholeReport() throws Exception {
		menu = mainMenu("operator", "operator1");
		// Even a screen opened by a search intent saves the whole report as its favourite, not a
		// single search.
		saveFavourite(start(TerminalStatus.class, new Intent(Intent.ACTION_SEARCH).setClass(global, TerminalStatus.class)));
		assertEquals(List.of("Terminal Status Report"), favourites(menu));
	}
}
