/*
 * Opens TerminalAlerts from a terminal overview whose alert line already names the alerts. It
 * checks the sections shown for two seed terminals. For "pike" these are the settlement changes
 * and one pending dispute. For "grocery" they are offline and low cash, with the other sections
 * hidden. The options menu offers refresh but no favourite. A last test interrupts the alerts
 * screen while it loads.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class TerminalAlertsTest extends AppTestBase {

	/**
	 * The overview's alerts line must read shown before the click; a terminal with alerts never
	 * shows the no-alerts notice.
	 */
	private TerminalAlerts alerts(String terminal, String shown) throws Exception {
		TerminalOverview o = overview("operator", terminal);
		assertEquals(shown, text(o, R.id.terminal_alerts));
		o.findViewById(R.id.terminal_alerts).performClick();
		TerminalAlerts a = next(o);
		waitFor(() -> a.findViewById(R.id.terminal_id) != null);
		assertEquals(View.GONE, a.findViewById(R.id.no_alerts).getVisibility());
		return a;
	}

	@Test
	public void showsTheSettlementChangesAndThePendingDispute() throws Exception {
		TerminalAlerts a = alerts("pike", "Alerts: Settlement Change, Pending Dispute");
		assertEquals("NW100001 - Pike Market Deli", text(a, R.id.terminal_id));
		assertEquals(View.GONE, a.findViewById(R.id.offline).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.settlement_changes).getVisibility());
		assertEquals("$3.00", text(a, R.id.surcharge_fee));
		assertEquals("2", text(a, R.id.cash_changes));
		assertEquals("1", text(a, R.id.surcharge_changes));
		assertEquals("12/08/2026 04:45 PM", text(a, R.id.date_changed));
		// One pending dispute adds one row to the placeholder.
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.pending_disputes_placeholder)).getChildCount());
		assertEquals("M-88120", text(a, R.id.message_number));
		assertEquals("Cash not dispensed", text(a, R.id.dispute_type));
		assertEquals("$200.00", text(a, R.id.amount_variance));
		assertEquals("12/18/2026", text(a, R.id.last_day));
		// A RoboMenu lets both option callbacks run without a real action bar.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_favorite));
		assertNotNull(menu.findItem(R.id.menu_refresh));
	}

	@Test
	public void showsOfflineAndLowCash() throws Exception {
		TerminalAlerts a = alerts("grocery", "Alerts: Offline, Low Cash");
		assertEquals("No communication since 12/08/2026 10:10 PM", text(a, R.id.problem_reported));
		assertEquals("34", text(a, R.id.hours_offline));
		assertEquals("$0.00", text(a, R.id.approx_balance));
		// A terminal without settlement changes or disputes hides those sections entirely.
		assertEquals(View.GONE, a.findViewById(R.id.settlement_changes).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.disputes_label).getVisibility());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		TerminalOverview o = overview("operator", "grocery");
		o.findViewById(R.id.terminal_alerts).performClick();
		// The click has started the screen; nextController builds it so whileLoading can interrupt
		// it during the load.
		TerminalAlerts a = whileLoading(() -> nextController(o), true, true, s -> s.findViewById(R.id.hours_offline) != null);
		assertEquals("34", text(a, R.id.hours_offline));
	}
}
