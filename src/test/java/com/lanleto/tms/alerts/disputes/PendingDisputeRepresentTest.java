/*
 * Robolectric tests of the pending dispute detail and representment screens. The detail helper
 * goes from the main menu to alerts grid position 4, Pending Disputes, and then to the second row
 * of the dispute list. The attach helper imitates the picture source: for the gallery it registers
 * a content URI stream, and for the camera it writes the file named in EXTRA_OUTPUT, then returns
 * RESULT_OK either way. The tests check the detail fields, the favourite and the overview button.
 * They also check that sending without a note is refused and that a sent representment reaches the
 * fake server with its note, copy address and two images. The last test checks that both screens
 * finish when no dispute is held.
 */
package com.lanleto.tms.alerts.disputes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;
import com.lanleto.tms.alerts.TMSAlerts;
import com.lanleto.tms.common.TMSAlertEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PendingDisputeRepresentTest extends AppTestBase {

	/** Main menu → alerts → pending disputes → the second dispute. */
	private PendingDisputeDetail detail() throws Exception {
		TMSAlerts alerts = menuEntry(mainMenu("operator", "operator1"), 2);
		GridView grid = alerts.findViewById(R.id.alerts_grid);
		// Position 4 is Pending Disputes, and the click waits until that entry's loading flag
		// clears.
		waitFor(() -> grid.getAdapter() != null && !((TMSAlertEntry) grid.getAdapter().getItem(4)).loading);
		grid.getAdapter().getView(4, null, null).performClick();
		PendingDisputesList list = next(alerts);
		waitFor(() -> list.getListAdapter() != null);
		// Position 1 selects the second dispute, whose fields the tests assert.
		list.getListView().performItemClick(null, 1, 1);
		return next(list);
	}

	private static byte[] picture(int color) {
		// An 8×8 bitmap filled with one colour and PNG-encoded gives a tiny picture whose pixel
		// colour can still be checked after the screen re-encodes it.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Clicks a picture, picks gallery (0) or camera (1) and hands the screen the picture as the chosen app would. */
	private void attach(PendingDisputeRepresent r, int view, int source, byte[] picture) throws Exception {
		r.findViewById(view).performClick();
		// The latest dialog is the source chooser. Row 0 is the gallery and row 1 the camera, the
		// same index the branch below tests.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, source, source);
		Intent asked = shadowOf(r).getNextStartedActivity();
		if (source == 0) {
			// Appending the view id keeps each picture's URI distinct, so two gallery picks would
			// register separate streams.
			Uri uri = Uri.parse("content://media/external/images/media/" + view);
			shadowOf(r.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
			shadowOf(r).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
		} else {
			// For the camera, the screen names its output file in the request intent. The helper
			// writes the picture there and returns no data, as a camera app does when given
			// EXTRA_OUTPUT.
			File f = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			// The parent directory may not exist yet in the test file system, and FileOutputStream
			// would fail without it.
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(picture);
			}
			shadowOf(r).receiveResult(asked, Activity.RESULT_OK, null);
		}
	}

	@Test
	public void theDetailShowsTheDisputeSavesItsFavouriteAndOpensItsTerminal() throws Exception {
		PendingDisputeDetail d = detail();
		assertEquals("NW100002 M-88127 ADJ-4415 12/01/2026 07:40 PM PULSE Partial dispense 550000******0004 1187 $100.00 $60.00 12/21/2026",
				String.join(" ", text(d, R.id.terminal_id), text(d, R.id.message_number), text(d, R.id.network_adjustment), text(d, R.id.transaction_date),
						text(d, R.id.network), text(d, R.id.dispute_type), text(d, R.id.pan), text(d, R.id.sequence), text(d, R.id.amount_requested),
						text(d, R.id.amount_variance), text(d, R.id.last_day)));
		saveFavourite(d);
		d.findViewById(R.id.overview).performClick();
		Intent overview = shadowOf(d).getNextStartedActivity();
		assertEquals("com.lanleto.tms.terminals.TerminalOverview NW100002", overview.getComponent().getClassName() + " " + overview.getStringExtra("TerminalId"));
	}

	@Test
	public void representmentSendsTheNoteAndPicturesAndRefusesAnEmptyNote() throws Exception {
		PendingDisputeDetail d = detail();
		d.findViewById(R.id.represent).performClick();
		PendingDisputeRepresent r = next(d);
		assertEquals("NW100002 M-88127 ADJ-4415", text(r, R.id.terminal_id) + " " + text(r, R.id.message_number) + " " + text(r, R.id.network_adjustment));
		attach(r, R.id.dispute_photo_one, 0, picture(0xffff0000));
		attach(r, R.id.dispute_photo_three, 1, picture(0xff0000ff));

		r.findViewById(R.id.send).performClick();
		// The first send has no note, so the screen shows this toast and must stay open.
		waitFor(() -> "Please enter a note.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(r.isFinishing());
		((EditText) r.findViewById(R.id.ccmail)).setText("audit@northwind.example");
		((EditText) r.findViewById(R.id.note)).setText("Journal shows the full amount dispensed.");
		r.findViewById(R.id.send).performClick();
		waitFor(r::isFinishing);
		assertEquals("Sent successfully.", ShadowToast.getTextOfLatestToast());

		JsonObject sent = server.store.getAsJsonArray("representments").get(0).getAsJsonObject();
		// DisputeID is appended as a JsonElement, so a numeric id prints without quotes, while the
		// other fields use getAsString to drop their quotes.
		assertEquals("502 audit@northwind.example Journal shows the full amount dispensed. 2", sent.get("DisputeID") + " " + sent.get("EmailCC").getAsString()
				+ " " + sent.get("Note").getAsString() + " " + sent.getAsJsonArray("Images").size());
		int[] colors = { 0xffff0000, 0xff0000ff };
		for (int i = 0; i < 2; i++) {
			byte[] jpeg = Base64.getDecoder().decode(sent.getAsJsonArray("Images").get(i).getAsString());
			// The pictures come back re-encoded in a lossy format, so only alpha and the top three
			// bits of each channel are compared. For example, red 0xffff0000 masks to 0xffe00000,
			// and so does a drifted 0xfffb0302.
			assertEquals(colors[i] & 0xffe0e0e0, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(1, 1) & 0xffe0e0e0);
		}
		// After a successful representment, the pending list that showed two disputes holds only
		// one.
		PendingDisputesList list = start(PendingDisputesList.class, new Intent(global, PendingDisputesList.class));
		waitFor(() -> list.getListAdapter() != null);
		assertEquals(1, list.getListAdapter().getCount());
	}

	@Test
	public void withoutADisputeBothScreensFinish() {
		// Clearing the object holder leaves both screens without the dispute they read, so each is
		// already finishing when start returns.
		global.setObjectHolder(null);
		assertTrue(start(PendingDisputeDetail.class, new Intent(global, PendingDisputeDetail.class)).isFinishing());
		assertTrue(start(PendingDisputeRepresent.class, new Intent(global, PendingDisputeRepresent.class)).isFinishing());
	}
}
