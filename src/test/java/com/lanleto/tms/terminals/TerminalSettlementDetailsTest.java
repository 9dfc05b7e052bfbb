/*
 * Tests the settlement screen, a list whose position 0 is the terminal's vault cash account and
 * whose later positions are surcharge splits. It is reached through the overview's Settlement
 * option or through a view intent from view(segment). The tests cover the shown fields, a terminal
 * with no records, favourites saved from every detail screen, an id with an empty location, and
 * reloading after rotation.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TerminalSettlementDetailsTest extends AppTestBase {

	/**
	 * Reads text from any view, because list rows are inflated views separate from the activity.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The screen started by a view intent whose data ends in this segment. */
	private static ActivityController<TerminalSettlementDetails> view(String segment) {
		// Uri.encode turns the space in "NW100001 -" into %20, keeping it one path segment.
		return Robolectric.buildActivity(TerminalSettlementDetails.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://settlement/terminal/" + Uri.encode(segment)))).setup();
	}

	private static String vault(TerminalSettlementDetails s) {
		// getView(0, null, ...) inflates a fresh vault row without the list having laid it out.
		return text(s.getListAdapter().getView(0, null, s.getListView()), R.id.vault_account_name);
	}

	@Test
	public void showsTheVaultCashAndTheSurchargeSplits() throws Exception {
		TerminalSettlementDetails s = overviewOption(overview("operator", "pike"), "Settlement");
		waitFor(() -> s.getListAdapter() != null);
		ListAdapter list = s.getListAdapter();
		// One vault row plus two splits.
		assertEquals(3, list.getCount());
		View vault = list.getView(0, null, s.getListView());
		assertEquals("NW100001 - Pike Market Deli", text(vault, R.id.terminal_id_location));
		assertEquals("Northwind Vault Cash", text(vault, R.id.vault_account_name));
		assertEquals("****4410", text(vault, R.id.vault_account));
		assertEquals("01/15/2026", text(vault, R.id.vault_effective_date));
		assertEquals("Active", text(vault, R.id.vault_status));
		View split = list.getView(1, null, s.getListView());
		// Only the first split shows the default marker and a percent; the second has the marker
		// GONE and is checked for a fixed amount and a stop date.
		assertEquals(View.VISIBLE, split.findViewById(R.id.split_default).getVisibility());
		assertEquals("Pike Market Deli LLC", text(split, R.id.split_account_name));
		assertEquals("60%", text(split, R.id.split_percent));
		assertEquals("Daily", text(split, R.id.split_settled));
		split = list.getView(2, null, s.getListView());
		assertEquals(View.GONE, split.findViewById(R.id.split_default).getVisibility());
		assertEquals("$0.50", text(split, R.id.split_amount));
		assertEquals("05/31/2027", text(split, R.id.split_stop_date));
	}

	@Test
	public void aTerminalWithoutSettlementRecordsSaysSo() throws Exception {
		// The terminal picked by "union" has no settlement records, so the screen finishes with a
		// toast instead of a list.
		TerminalSettlementDetails s = overviewOption(overview("operator", "union"), "Settlement");
		waitFor(s::isFinishing);
		assertEquals("No Settlement Data available at this time.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachTerminalDetailScreenSavesItsFavourite() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		for (String option : List.of("Settlement", "Cash Management", "Configuration", "Disputes", "Transactions", "Contacts", "Notes")) {
			Activity screen = overviewOption(o, option);
			// List screens are ready once their adapter is set, the others once terminal_id
			// exists; each favourite is saved only after that.
			waitFor(() -> screen instanceof ListActivity ? ((ListActivity) screen).getListAdapter() != null : screen.findViewById(R.id.terminal_id) != null);
			saveFavourite(screen);
		}
		// In loop order, the first four screens save id before location, and transactions,
		// contacts and notes save location before id.
		assertEquals(List.of("NW100001 - Pike Market Deli", "NW100001 - Pike Market Deli", "NW100001 - Pike Market Deli", "NW100001 - Pike Market Deli",
				"Pike Market Deli - NW100001", "Pike Market Deli - NW100001", "Pike Market Deli - NW100001"), favourites(menu));
	}

	@Test
	public void aViewOfTheIdWithAnEmptyLocationLoadsTheTerminal() throws Exception {
		mainMenu("operator", "operator1");
		// The segment holds the id, a space and a dash but no location, yet the vault row of
		// NW100001 still loads.
		TerminalSettlementDetails s = view("NW100001 -").get();
		waitFor(() -> s.getListAdapter() != null);
		assertEquals("Northwind Vault Cash", vault(s));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		TerminalSettlementDetails s = whileLoading(() -> view("NW100001"), true, true, a -> a.getListAdapter() != null);
		assertEquals("Northwind Vault Cash", vault(s));
	}
}
