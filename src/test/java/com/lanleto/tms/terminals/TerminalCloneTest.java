/*
 * Tests TerminalClone, reached from menu entry 8 with a search or from option 8 of an overview's
 * options dialog. save() presses Save and waits for an alert with the given title. The message
 * checked may announce the new terminal or an id already in use. On success the clone's result
 * intent is handed back to the main menu. The menu then opens the new terminal's overview, which
 * carries the chosen make, model and copied address. The new terminal also shows in search
 * suggestions. The last test interrupts the screen while it loads.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TerminalCloneTest extends AppTestBase {

	/**
	 * No dialog may exist yet when the wait starts, so the null check keeps the title lookup from
	 * failing.
	 */
	private void save(TerminalClone clone, String title) {
		clone.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void cloneFromTheMainMenuSearchMakesANewTerminal() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		TerminalClone clone = menuEntry(menu, 8);
		search(clone, "airport");
		waitFor(() -> clone.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW200002 - Airport Parking Plaza", text(clone, R.id.terminal_id_location));
		assertEquals("Northwind Airport Vault", text(clone, R.id.account_name));
		// The vault account spinner offers two accounts for this terminal.
		assertEquals(2, ((Spinner) clone.findViewById(R.id.vault_account_name)).getCount());
		((Spinner) clone.findViewById(R.id.make_model)).setSelection(6);
		// Copying the address gives the clone the source terminal's address, checked in the
		// overview.
		clone.findViewById(R.id.copyAddressSwitch).performClick();
		save(clone, "Clone Terminal");
		assertEquals("NW200002 was cloned as NW100004", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// Returning the clone's result intent to the menu as RESULT_OK is what makes the menu open
		// the new terminal's overview.
		shadowOf(menu).receiveResult(new Intent(Intent.ACTION_VIEW).setClass(global, TerminalClone.class), Activity.RESULT_OK, shadowOf(clone).getResultIntent());
		TerminalOverview o = next(menu);
		waitFor(() -> o.findViewById(R.id.terminal_id_location) != null);
		assertEquals("NW100004 - Airport Parking Plaza", text(o, R.id.terminal_id_location));
		assertEquals("3150 S 160th St\nSeaTac,WA 98188", text(o, R.id.terminal_address));
		assertEquals("NCR - SelfServ 22", text(o, R.id.terminal_make_model));
		// Both the source and the clone now match a suggestion search for "parking".
		assertEquals(List.of("NW200002 - Airport Parking Plaza", "NW100004 - Airport Parking Plaza"), texts(suggest(TerminalOverview.class, "parking")));
	}

	@Test
	public void anIdInUseIsAnsweredWithTheErrorMessage() throws Exception {
		// The stub's id sequence is seeded with the existing NW200001, so the clone is offered an
		// id already in use.
		server.store.getAsJsonObject("terminalIdSequence").addProperty("10", "NW200001");
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_options_label).performClick();
		// Option 8 of the overview's options dialog starts the clone screen.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 8, 8);
		TerminalClone clone = start(TerminalClone.class, shadowOf(o).getNextStartedActivity());
		waitFor(() -> clone.findViewById(R.id.terminal_id_location) != null);
		// The make and model spinner starts preselected for the source terminal.
		assertEquals("Hyosung - HALO II", ((Spinner) clone.findViewById(R.id.make_model)).getSelectedItem().toString());
		save(clone, "Error");
		assertEquals("Terminal ID NW200001 is already in use.", message());
		// After the error the screen stays open so the user can try again.
		assertFalse(clone.isFinishing());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		TerminalClone clone = whileLoading(() -> Robolectric.buildActivity(TerminalClone.class, new Intent(Intent.ACTION_VIEW)
				.putExtra("TerminalId", "NW100001").putExtra("Location", "Pike Market Deli")).setup(), true, true,
				c -> c.findViewById(R.id.account_name) != null && !text(c, R.id.account_name).isEmpty());
		assertEquals("NW100001 - Pike Market Deli", text(clone, R.id.terminal_id_location));
	}
}
