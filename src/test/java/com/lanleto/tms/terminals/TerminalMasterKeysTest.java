/*
 * Checks the master keys screen of terminal NW100001. It is reached through the first item of the
 * overview's options dialog, must show the serials, checksum and bound time, and must save a
 * favourite. It must also load again when it is rotated or left during its load.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TerminalMasterKeysTest extends AppTestBase {

	@Test
	public void showsTheCurrentKeyAndSavesTheFavourite() throws Exception {
		TerminalOverview o = overview("operator", "pike");
		o.findViewById(R.id.terminal_options_label).performClick();
		// Position 0 of the options list is the master keys screen, the same order
		// eachOptionOpensItsScreenForTheTerminal checks by position.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		TerminalMasterKeys keys = start(TerminalMasterKeys.class, shadowOf(o).getNextStartedActivity());
		// The screen fills its fields after a background load, so serial_1 is null until then;
		// reading text earlier would fail on a missing view.
		waitFor(() -> keys.findViewById(R.id.serial_1) != null);
		assertEquals("NW100001 - Pike Market Deli", text(keys, R.id.terminal_id));
		assertEquals("10452", text(keys, R.id.serial_1));
		assertEquals("20871", text(keys, R.id.serial_2));
		assertEquals("96B895", text(keys, R.id.checksum));
		assertEquals("03/14/2026 10:20 AM", text(keys, R.id.bound_date));
		shadowOf(keys).clickMenuItem(R.id.menu_favorite);
		// The proposed favourite description puts the location before the id, the reverse of the
		// terminal_id field shown above.
		assertEquals("Pike Market Deli - NW100001", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.favorites_update_description)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favorite saved!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// whileLoading is given a factory for a fresh controller and a readiness check. The check
		// also compares serial_1's text, so a laid-out but still empty screen does not count as
		// loaded.
		whileLoading(() -> Robolectric.buildActivity(TerminalMasterKeys.class, new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW100001")).setup(),
				true, true, k -> k.findViewById(R.id.serial_1) != null && text(k, R.id.serial_1).equals("10452"));
	}
}
