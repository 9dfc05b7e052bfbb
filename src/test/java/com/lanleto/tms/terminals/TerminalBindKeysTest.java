/*
 * Tests binding master keys from the TerminalBindKeys screen, opened by menu entry 6 and a search.
 * Two identical serials are refused by toast. Two distinct ones save and open TerminalMasterKeys,
 * showing them as bound. A terminal without key information gets an alert that closes the screen.
 * A view intent whose path segment carries no location shows only the id, and a serial beyond the
 * int range is refused.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TerminalBindKeysTest extends AppTestBase {

	private TerminalBindKeys bindKeys(String text) throws Exception {
		TerminalBindKeys bind = menuEntry(mainMenu("operator", "operator1"), 6);
		search(bind, text);
		return bind;
	}

	@Test
	public void bindsANewMasterKeyThatThenShowsAsBound() throws Exception {
		TerminalBindKeys bind = bindKeys("union");
		assertEquals("NW100002 - Union Station Kiosk", text(bind, R.id.terminal_id));
		((EditText) bind.findViewById(R.id.serial_1)).setText("61820");
		((EditText) bind.findViewById(R.id.serial_2)).setText("61820");
		// Equal serials are refused before anything is sent, and the screen stays.
		bind.findViewById(R.id.bind_keys_save).performClick();
		assertEquals("Serial 1 and 2 can not be the same.", ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.serial_2)).setText("73391");
		// With distinct serials the save succeeds and the next screen is TerminalMasterKeys.
		bind.findViewById(R.id.bind_keys_save).performClick();
		TerminalMasterKeys keys = next(bind);
		assertEquals("Keys bound.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> keys.findViewById(R.id.serial_1) != null);
		assertEquals("NW100002 - Union Station Kiosk", text(keys, R.id.terminal_id));
		assertEquals("61820", text(keys, R.id.serial_1));
		assertEquals("73391", text(keys, R.id.serial_2));
	}

	@Test
	public void aTerminalWithoutKeyInformationIsSaidSo() throws Exception {
		TerminalBindKeys bind = bindKeys("grocery");
		waitFor(() -> "No Key Information".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("Could not retrieve Master Key Information for this terminal. Try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the alert closes the bind screen, since there is nothing to bind.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(bind::isFinishing);
	}

	@Test
	public void aViewIntentWithoutLocationLoadsAndASerialPastTheIntRangeIsRefused() throws Exception {
		mainMenu("operator", "operator1");
		TerminalBindKeys bind = start(TerminalBindKeys.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://terminals/terminal/" + Uri.encode("NW100001 -"))));
		// With no location in the segment, only the terminal id is shown.
		assertEquals("NW100001", text(bind, R.id.terminal_id));
		((EditText) bind.findViewById(R.id.serial_1)).setText("99999999999");
		((EditText) bind.findViewById(R.id.serial_2)).setText("73391");
		bind.findViewById(R.id.bind_keys_save).performClick();
		assertEquals("Serial 1 is invalid or empty.", ShadowToast.getTextOfLatestToast());
	}
}
