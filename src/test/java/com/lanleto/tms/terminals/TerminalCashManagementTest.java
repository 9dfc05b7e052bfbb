package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TerminalCashManagementTest extends AppTestBase {

	/**
	 * Builds the view at position i anew on each call; position 0 is the header holding the load
	 * form.
	 */
	private static View row(TerminalCashManagement cash, int i) {
		return cash.getListAdapter().getView(i, null, cash.getListView());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private TerminalCashManagement search(String text) throws Exception {
		TerminalCashManagement cash = menuEntry(mainMenu("operator", "operator1"), 10);
		search(cash, text);
		waitFor(() -> cash.getListAdapter() != null);
		return cash;
	}

	/** The screen started by a view intent whose data ends in this segment. */
	private static ActivityController<TerminalCashManagement> view(String segment) {
		return Robolectric.buildActivity(TerminalCashManagement.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://cash/terminal/" + Uri.encode(segment)))).setup();
	}

	@Test
	public void recordsALoadOfTheTerminalPickedInTheCashLoadSearchAndRefusesAWrongAmount() throws Exception {
		TerminalCashManagement cash = search("seatac");
		View header = row(cash, 0);
		assertEquals("NW200001 - SeaTac Concourse B", text(header, R.id.terminal_id_location));
		assertEquals("Balance: $30,500.00", text(header, R.id.balance));
		// At this terminal cassette 4 takes input and cassette 5 does not.
		assertTrue(header.findViewById(R.id.cassette4).isEnabled());
		assertFalse(header.findViewById(R.id.cassette5).isEnabled());
		assertEquals("Add Cash", ((Spinner) header.findViewById(R.id.cash_type)).getSelectedItem().toString());
		// The list holds the header plus one earlier load.
		assertEquals(2, cash.getListAdapter().getCount());
		assertEquals("12/03/2026 07:45 AM", text(row(cash, 1), R.id.date_time));
		assertEquals("$36,500.00", text(row(cash, 1), R.id.new_balance));

		((EditText) header.findViewById(R.id.cassette1)).setText("2000");
		((EditText) header.findViewById(R.id.cassette4)).setText("150");
		header.findViewById(R.id.save).performClick();
		waitFor(() -> "Cassette 4 holds $100 notes: $150 can not be loaded.".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) header.findViewById(R.id.cassette4)).setText("1500");
		((Spinner) header.findViewById(R.id.cash_type)).setSelection(1);
		// Month 11 is December, since months count from 0.
		pickDate(header.findViewById(R.id.load_date), 2026, 11, 10);
		header.findViewById(R.id.save).performClick();
		// A third row appears for the recorded load, placed straight after the header.
		waitFor(() -> cash.getListAdapter().getCount() == 3);
		assertEquals("Cash load recorded.", ShadowToast.getTextOfLatestToast());
		assertEquals("Balance: $3,500.00", text(row(cash, 0), R.id.balance));
		View load = row(cash, 1);
		// Only the date comes from the picker, so the time of day is not checked.
		assertTrue(text(load, R.id.date_time).startsWith("12/10/2026 "));
		assertEquals("Swap Cassettes", text(load, R.id.type));
		assertEquals("$30,500.00", text(load, R.id.previous_balance));
		assertEquals("$3,500.00", text(load, R.id.load_amount));
		assertEquals("$3,500.00", text(load, R.id.new_balance));
	}

	@Test
	public void aLoadWithoutAmountsIsRefused() throws Exception {
		TerminalCashManagement cash = search("pike");
		// No cassette amount is entered at all.
		row(cash, 0).findViewById(R.id.save).performClick();
		waitFor(() -> "Enter the amount loaded into at least one cassette.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aViewOfTheIdWithAnEmptyLocationLoadsTheTerminal() throws Exception {
		mainMenu("operator", "operator1");
		// "NW200001 -" is the id followed by an empty location after the separator.
		TerminalCashManagement cash = view("NW200001 -").get();
		waitFor(() -> cash.getListAdapter() != null);
		assertEquals("Balance: $30,500.00", text(row(cash, 0), R.id.balance));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// A plain id without a separator loads as well.
		TerminalCashManagement cash = whileLoading(() -> view("NW200001"), true, true, a -> a.getListAdapter() != null);
		assertEquals("Balance: $30,500.00", text(row(cash, 0), R.id.balance));
	}

	@Test
	public void rotatedTheHeaderIsTheNewScreensAndKeepsWhatWasEntered() throws Exception {
		mainMenu("operator", "operator1");
		ActivityController<TerminalCashManagement> c = view("NW200001");
		waitFor(() -> c.get().getListAdapter() != null);
		((EditText) row(c.get(), 0).findViewById(R.id.cassette4)).setText("1500");
		((Spinner) row(c.get(), 0).findViewById(R.id.cash_type)).setSelection(1);
		// The entered amount and the cash type must survive recreate, and the header must be
		// inflated for the new activity.
		c.recreate();
		View header = row(c.get(), 0);
		assertSame(c.get(), header.getContext());
		assertEquals("1500", text(header, R.id.cassette4));
		assertEquals("Swap Cassettes", ((Spinner) header.findViewById(R.id.cash_type)).getSelectedItem().toString());
	}
}
