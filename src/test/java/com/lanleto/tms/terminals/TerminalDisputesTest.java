/*
 * Robolectric tests for the terminal disputes list. Position 0 of its adapter is a header with
 * month and year spinners and a search button, and the disputes of the chosen month follow it. The
 * year spinner follows the device clock, so tests first rewrite the stored TranDateTime values to
 * the year or month that the screen offers. month sets both spinners, lets the main looper run the
 * selection callbacks, clicks search and waits for the new rows. The remaining tests check that a
 * recreated screen keeps the chosen month and year in a header built for the new activity, and
 * that loading starts anew after an interruption.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;
import com.lanleto.tms.alerts.disputes.PendingDisputeDetail;

import java.time.LocalDateTime;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TerminalDisputesTest extends AppTestBase {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The screen started by a view intent whose data ends in this segment. */
	private static ActivityController<TerminalDisputes> view(String segment) {
		// Uri.encode keeps a segment with spaces or slashes as a single path segment.
		return Robolectric.buildActivity(TerminalDisputes.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://disputes/terminal/" + Uri.encode(segment)))).setup();
	}

	/** Chooses a month and year in the header and searches, waiting for that many disputes. */
	private void month(TerminalDisputes d, int month, String year, int count) {
		// The header is the adapter's view at position 0; its spinners and search button belong to
		// the list, not to the activity layout.
		View header = d.getListAdapter().getView(0, null, d.getListView());
		Spinner years = header.findViewById(R.id.year);
		((Spinner) header.findViewById(R.id.month)).setSelection(month);
		// The year is chosen by its text because the offered years depend on the current date.
		for (int i = 0; i < years.getCount(); i++)
			if (years.getItemAtPosition(i).equals(year))
				years.setSelection(i);
		// Idling runs the posted selection callbacks, so the screen knows the month and year
		// before search is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		header.findViewById(R.id.search).performClick();
		// The count includes the header, so two disputes mean three items. month is a zero-based
		// spinner position, so the first row's date must start with month + 1 as two digits; for
		// example, position 11 gives "12/".
		waitFor(() -> d.getListAdapter().getCount() == count + 1 && (count == 0
				|| text(d.getListAdapter().getView(1, null, d.getListView()), R.id.date_time).startsWith(String.format("%02d/", month + 1))));
	}

	@Test
	public void listsTheDisputesOfTheMonthChosenAndOpensOne() throws Exception {
		TerminalDisputes d = overviewOption(overview("operator", "union"), "Disputes");
		waitFor(() -> d.getListAdapter() != null);
		// the terminal's disputes move to the first year that the screen offers (the device's), so that any year can pick them
		String year = (String) ((Spinner) d.getListAdapter().getView(0, null, d.getListView()).findViewById(R.id.year)).getItemAtPosition(0);
		// substring(4) drops the stored four-digit year and keeps the rest, starting at its
		// separator, so only the year changes.
		for (JsonElement e : server.store.getAsJsonObject("disputes").getAsJsonArray("NW100002"))
			e.getAsJsonObject().addProperty("TranDateTime", year + e.getAsJsonObject().get("TranDateTime").getAsString().substring(4));
		// Position 11 is December, which holds two disputes; later, October (9) holds none and
		// November (10) holds one.
		month(d, 11, year, 2);
		View first = d.getListAdapter().getView(1, null, d.getListView()), second = d.getListAdapter().getView(2, null, d.getListView());
		assertEquals("12/01/" + year + " 07:40 PM", text(first, R.id.date_time));
		assertEquals("1187", text(first, R.id.sequence));
		assertEquals("$60.00", text(first, R.id.dispute_amount));
		assertEquals("12/21/2026", text(first, R.id.last_day_represent));
		assertEquals("455600******2231", text(second, R.id.pan));
		month(d, 9, year, 0);
		month(d, 10, year, 1);
		// The single November dispute opens PendingDisputeDetail with that dispute's fields.
		d.getListAdapter().getView(1, null, d.getListView()).performClick();
		PendingDisputeDetail detail = next(d);
		assertEquals("NW100002", text(detail, R.id.terminal_id));
		assertEquals("M-87990", text(detail, R.id.message_number));
		assertEquals("Duplicate transaction", text(detail, R.id.dispute_type));
		assertEquals("$80.00", text(detail, R.id.amount_requested));
	}

	@Test
	public void rotatedTheHeaderIsTheNewScreensAndKeepsTheMonthAndYearChosen() throws Exception {
		mainMenu("operator", "operator1");
		ActivityController<TerminalDisputes> c = view("NW100002");
		waitFor(() -> c.get().getListAdapter() != null);
		View header = c.get().getListAdapter().getView(0, null, c.get().getListView());
		((Spinner) header.findViewById(R.id.month)).setSelection(3);
		((Spinner) header.findViewById(R.id.year)).setSelection(1);
		// The selections are applied before recreate, so the screen has them to keep.
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys the activity and builds a new one, as a rotation does.
		c.recreate();
		View rotated = c.get().getListAdapter().getView(0, null, c.get().getListView());
		// The header must be built again with the new activity as its context rather than reused
		// from the destroyed one.
		assertSame(c.get(), rotated.getContext());
		assertEquals(3, ((Spinner) rotated.findViewById(R.id.month)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) rotated.findViewById(R.id.year)).getSelectedItemPosition());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// the terminal's disputes move to the month that the screen shows first (the device's): in a month's last minute, the next's
		LocalDateTime now = LocalDateTime.now();
		// Sleeping past the month boundary makes Calendar below and the screen read the same
		// month.
		if (now.plusMinutes(1).getMonth() != now.getMonth())
			Thread.sleep(61000);
		for (JsonElement e : server.store.getAsJsonObject("disputes").getAsJsonArray("NW100002"))
			e.getAsJsonObject().addProperty("TranDateTime", String.format("%tY-%<tm", Calendar.getInstance()) + e.getAsJsonObject().get("TranDateTime").getAsString().substring(7));
		// More than one item means at least one dispute row besides the header.
		whileLoading(() -> view("NW100002"), true, true, d -> d.getListAdapter() != null && d.getListAdapter().getCount() > 1);
	}
}
