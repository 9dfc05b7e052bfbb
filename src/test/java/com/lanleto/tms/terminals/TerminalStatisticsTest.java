/*
 * Checks the statistics screen for NW200001: its business-day and month-to-date figures and the
 * link from its id back to the overview. It also checks refusal for a user of another partner and
 * reloading after rotation. statistics(user, terminal) logs in as that user through the main menu
 * and then starts the screen directly.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Nothing in the app starts TerminalStatistics: it is started after login with the extras the terminal screens get. */
public class TerminalStatisticsTest extends AppTestBase {

	private TerminalStatistics statistics(String user, String terminal) throws Exception {
		mainMenu(user, user + "1");
		// setClass on the application context gives the intent its component. The Location extra
		// is shown after the id in terminal_id, as the first test asserts.
		return start(TerminalStatistics.class, new Intent(Intent.ACTION_VIEW).setClass(global, TerminalStatistics.class)
				.putExtra("TerminalId", terminal).putExtra("Location", "Somewhere"));
	}

	private static String text(TerminalStatistics s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheTerminalsStatisticsAndLinksToItsOverview() throws Exception {
		TerminalStatistics s = statistics("operator", "NW200001");
		waitFor(() -> s.findViewById(R.id.terminal_id) != null);
		assertEquals("NW200001 - Somewhere", text(s, R.id.terminal_id));
		assertEquals("1", text(s, R.id.bday_total_app_wd));
		assertEquals("1", text(s, R.id.bday_total_trans));
		assertEquals("$3.50", text(s, R.id.bday_total_surcharge));
		assertEquals("2", text(s, R.id.mtd_total_approved));
		assertEquals("$460.00", text(s, R.id.mtd_total_dispensed));
		// The averages follow the month figures: 460.00 dispensed over 2 approvals gives 230.00
		// per transaction.
		assertEquals("230.00", text(s, R.id.avg_dispensed_per_tran));
		assertEquals("46.00", text(s, R.id.avg_dispensed_per_day));
		assertEquals("132.6", text(s, R.id.avg_days_cash_load));
		// terminal_id also works as a link to the overview of the same terminal.
		s.findViewById(R.id.terminal_id).performClick();
		Intent overview = shadowOf(s).getNextStartedActivity();
		assertEquals(TerminalOverview.class.getName(), overview.getComponent().getClassName());
		assertEquals("NW200001", overview.getStringExtra("TerminalId"));
	}

	@Test
	public void anotherPartnersTerminalIsRefused() throws Exception {
		// The viewer may not see NW200001, so the screen finishes with a toast instead of figures.
		TerminalStatistics s = statistics("viewer", "NW200001");
		waitFor(s::isFinishing);
		assertEquals("Data not available at this time. Try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// No Location extra is given here, so readiness waits on a figure field rather than on the
		// id text.
		TerminalStatistics s = whileLoading(() -> Robolectric.buildActivity(TerminalStatistics.class,
				new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW200001")).setup(), true, true, a -> a.findViewById(R.id.mtd_total_approved) != null);
		assertEquals("2", text(s, R.id.mtd_total_approved));
	}
}
