/*
 * Robolectric tests of the alert detail lists that the alerts grid opens, built on AppTestBase
 * helpers that log in, start screens and poll with waitFor. One test clicks each grid button in
 * turn. It compares that list's rows with the expected text and checks which screen a tap on the
 * first row starts. The other tests set pref_results_load to one result per page so that paging is
 * visible. They check that reaching the pending last row fetches further pages, that an expired
 * session on a later page sends the user to ReLogin, and that a screen rotated or left while
 * loading ends with the full rows.
 */
package com.lanleto.tms.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.common.TMSAlertEntry;
import com.lanleto.tms.R;
import com.lanleto.tms.security.ReLogin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AlertsDetailWrapperTest extends AppTestBase {

	/** The list's rows once loaded, the loading row last while more pages may come. */
	private static List<String> rows(AlertsDetailWrapper list) {
		// Positions below superGetCount are loaded items. Any position past that count is the
		// adapter's extra pending row, recorded as "…", so a list still expecting pages never
		// equals a fully loaded expectation.
		List<String> l = new ArrayList<>();
		ListAdapter a = list.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			l.add(i < ((AlertsDetailWrapper.AlertDetailsAdapter) a).superGetCount() ? a.getItem(i).toString() : "…");
		return l;
	}

	/**
	 * Starts the given list screen with an explicit intent and polls until the screen has set its
	 * list adapter.
	 */
	private AlertsDetailWrapper list(Class<? extends AlertsDetailWrapper> cls) {
		AlertsDetailWrapper list = start(cls, new Intent(global, cls));
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	@Test
	public void eachAlertListShowsItsAlertsAndOpensWhatARowIsAbout() throws Exception {
		// Menu entry 2 opens the alerts grid. Each inner array of expected matches one grid button
		// in grid order and holds one string per row of that button's list.
		TMSAlerts alerts = menuEntry(mainMenu("operator", "operator1"), 2);
		String[][] expected = {
				{ "NW100003\nCapitol Hill Grocery.\nLast communication 12/08/2026 10:10 PM\n\nHours Offline:\t\t34" },
				{ "NW100002\nUnion Station Kiosk\n\nCash:\t\t\t\t\t\t\t$2,400.00\nSurcharge:\t\t\t\t$75.50\nDays Unsettled:\t3",
						"NW200002\nAirport Parking Plaza\n\nCash:\t\t\t\t\t\t\t$860.00\nSurcharge:\t\t\t\t$21.00\nDays Unsettled:\t1" },
				{ "NW100003\nCapitol Hill Grocery\n\nHours Inactive:\t\t34", "NW200002\nAirport Parking Plaza\n\nHours Inactive:\t\t13" },
				{ "NW100003\nCapitol Hill Grocery\n$0.00", "NW200002\nAirport Parking Plaza\n$480.00" },
				{ "NW100001\nPike Market Deli\n\nTran Date/Time:\t\t\t11/28/2026 02:05 PM\nSeq #:\t\t\t\t\t\t\t4521\nCard #:\t\t\t\t\t\t411111******1111"
						+ "\nDisputed Amt:\t\t\t\t$200.00\nLast day to\nRepresent:\t\t\t\t\t12/18/2026",
						"NW100002\nUnion Station Kiosk\n\nTran Date/Time:\t\t\t12/01/2026 07:40 PM\nSeq #:\t\t\t\t\t\t\t1187\nCard #:\t\t\t\t\t\t550000******0004"
						+ "\nDisputed Amt:\t\t\t\t$60.00\nLast day to\nRepresent:\t\t\t\t\t12/21/2026" },
				{ "NW100001\nPike Market Deli\n\nCash Settlement Changes:\t\t2\nSurcharge Split Changes:\t\t\t1\nLast Update:\t\t\t\t\t\t\t12/08/2026 04:45 PM",
						"NW200001\nSeaTac Concourse B\n\nCash Settlement Changes:\t\t0\nSurcharge Split Changes:\t\t\t1\nLast Update:\t\t\t\t\t\t\t12/09/2026 11:20 AM" },
				{ "NW200002\nAirport Parking Plaza\n\nStatus:\t\tAwaiting Paperwork\nDays Left:\t10" },
				{ "NW100002\nUnion Station Kiosk\n\nTermination:\t\t01/15/2027", "NW200001\nSeaTac Concourse B\n\nTermination:\t\t02/28/2027" },
				{ "Northwind Payments\nOperating\n\nRouting #:\t\t125000024\nAccount #:\t\t******3456\nReturn Date:\t12/04/2026\nReason:\t\t\tR01 Insufficient Funds\nTotal Return:\t$1,250.00",
						"Northwind Payments\nSurcharge\n\nRouting #:\t\t125000024\nAccount #:\t\t******7654\nReturn Date:\t12/08/2026\nReason:\t\t\tR03 No Account\nTotal Return:\t$312.50" } };
		// Each entry is the short class name of the started screen plus its TerminalId extra. The
		// null for the last kind means a tap on its first row starts nothing; those rows show a
		// bank account rather than a terminal.
		String[] opens = { "TerminalOverview NW100003", "TerminalOverview NW100002", "TerminalOverview NW100003", "TerminalOverview NW100003",
				"PendingDisputeDetail NW100001", "TerminalOverview NW100001", "TerminalOverview NW200002", "TerminalOverview NW100002", null };
		GridView grid = alerts.findViewById(R.id.alerts_grid);
		// The grid item is a TMSAlertEntry, and its loading flag is polled until it clears before
		// the button's view is clicked.
		for (int i = 0; i < expected.length; i++) {
			TMSAlertEntry e = (TMSAlertEntry) grid.getAdapter().getItem(i);
			waitFor(() -> !e.loading);
			grid.getAdapter().getView(i, null, null).performClick();
			// next returns the screen the click started. The list loads asynchronously, so its
			// adapter is awaited before the rows are read.
			AlertsDetailWrapper list = next(alerts);
			waitFor(() -> list.getListAdapter() != null);
			assertEquals(List.of(expected[i]), rows(list));
			// Position 0 is the first row. The regex keeps only the text after the last dot, so a
			// package-relative or full short class name both reduce to the bare class name.
			list.getListView().performItemClick(null, 0, 0);
			Intent started = shadowOf(list).getNextStartedActivity();
			assertEquals(opens[i], started == null ? null : started.getComponent().getShortClassName().replaceAll(".*\\.", "")
					+ " " + started.getStringExtra("TerminalId"));
		}
	}

	@Test
	public void theEndOfTheListLoadsTheNextPageUntilTheLast() throws Exception {
		mainMenu("operator", "operator1");
		// With one result per page, the two low-cash rows need more than one request, so the
		// adapter counts a trailing pending row until the last page arrives.
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", "1").commit();
		AlertsDetailWrapper list = list(LowBalancesDetail.class);
		AlertsDetailWrapper.AlertDetailsAdapter a = (AlertsDetailWrapper.AlertDetailsAdapter) list.getListAdapter();
		// On each poll, while a pending row remains, the test asks for the view of the last row,
		// which is how it reaches the end of the list. The loop stops once getCount equals
		// superGetCount, meaning no pending row is left.
		waitFor(() -> {
			if (a.getCount() > a.superGetCount())
				a.getView(a.getCount() - 1, null, list.getListView());
			return a.getCount() == a.superGetCount();
		});
		assertEquals(List.of("NW100003\nCapitol Hill Grocery\n$0.00", "NW200002\nAirport Parking Plaza\n$480.00"), rows(list));
	}

	@Test
	public void aLaterPageWithAnExpiredSessionSendsToReLogin() throws Exception {
		mainMenu("operator", "operator1");
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", "1").commit();
		// A paused executor replaces the AsyncTask executor, so each request runs only when runAll
		// is called. This lets the session be removed after the first page has loaded and before
		// the second page is requested.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests); // the list's requests go when the test lets them
		AlertsDetailWrapper list = start(LowBalancesDetail.class, new Intent(global, LowBalancesDetail.class));
		requests.runAll();
		waitFor(() -> list.getListAdapter() != null);
		// Removing the first stored session from the fake server makes the next request's session
		// invalid.
		server.store.getAsJsonArray("sessions").remove(0);
		// Position 1 is the pending row after a one-item first page. Getting its view queues the
		// next page request, and the following runAll sends it.
		list.getListAdapter().getView(1, null, list.getListView());
		requests.runAll();
		waitFor(list::isFinishing);
		assertEquals(ReLogin.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// The rows asserted after the rotate-or-leave sequence are the same two low-cash rows a
		// normal load gives, with no pending row left.
		LowBalancesDetail d = whileLoading(() -> Robolectric.buildActivity(LowBalancesDetail.class, new Intent(global, LowBalancesDetail.class)).setup(),
				true, true, a -> a.getListAdapter() != null);
		assertEquals(List.of("NW100003\nCapitol Hill Grocery\n$0.00", "NW200002\nAirport Parking Plaza\n$480.00"), rows(d));
	}
}
