/*
 * Drives the notes of terminal NW100001 against the test server's store, which starts with the
 * five notes SEEDED lists. notes(pageSize) writes the page-size preference before opening the
 * Notes option. editor opens the add or edit screen and waits for its status spinner. After a save
 * or delete, finishInto returns to the list so its refreshed rows and the toast can be checked.
 * Other tests cover paging to the end, an empty note, a page that fails, reloading after rotation,
 * and a terminal named without its location.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TerminalNotesTest extends AppTestBase {

	/**
	 * The texts in list order, as the list's column 3 shows them; entries ending in "..." are
	 * asserted cut off in that form.
	 */
	private static final List<String> SEEDED = List.of("Receipt printer jams on long receipts.", "Store manager asks for cash loads before...",
			"Card reader replaced after repeated read...", "Terminal moved next to the entrance.", "Surcharge sign updated.");

	/** The terminal's overview, its Notes option and the notes' first page of pageSize rows. */
	private TerminalNotes notes(int pageSize) throws Exception {
		// commit() writes the preference synchronously, so it is in place before the screen
		// starts; the value is stored as a string.
		PreferenceManager.getDefaultSharedPreferences(global).edit().putString("pref_results_load", String.valueOf(pageSize)).commit();
		TerminalNotes n = overviewOption(overview("operator", "pike"), "Notes");
		waitFor(() -> n.getListAdapter() != null);
		return n;
	}

	/** Opens the editor from the list (a row, or the new note button when row is -1) and waits for its statuses. */
	private TerminalNoteUpdate editor(TerminalNotes list, int row) throws Exception {
		// Position 0 of the list is not a note, so row r is clicked at r + 1 and row 0 is the
		// first note; the edit steps show that a newly added note lands there.
		if (row < 0)
			list.findViewById(R.id.newNoteButton).performClick();
		else
			list.getListView().performItemClick(null, row + 1, 0);
		TerminalNoteUpdate u = next(list);
		// The status spinner gets its adapter only once the statuses have loaded, so reading its
		// selection earlier would fail.
		waitFor(() -> ((Spinner) u.findViewById(R.id.note_status)).getAdapter() != null);
		return u;
	}

	private static EditText note(TerminalNoteUpdate u) {
		return u.findViewById(R.id.note);
	}

	@Test
	public void theListLoadsPageAfterPageUpToTheLastNote() throws Exception {
		// Dropping the fifth note leaves four, an exact number of pages of 2: the first load gives
		// 2 rows and one scroll gives 2 more. The further scrolls past the end must add nothing,
		// so the count stays 4.
		server.store.getAsJsonObject("notes").getAsJsonArray("NW100001").remove(4);
		TerminalNotes n = notes(2);
		scrollToEnd(n);
		scrollToEnd(n);
		scrollToEnd(n);
		assertEquals(SEEDED.subList(0, 4), rows(n, 3));
		assertEquals(4, n.getListAdapter().getCount());
		// rows(n, k) reads column k of every row. Column 0 holds the status, column 2 the author
		// and time joined by a tab, and column 3 the text.
		assertEquals("Status: Open Issue", rows(n, 0).get(0));
		assertEquals("operator\t12/09/2026 04:20 PM", rows(n, 2).get(0));
	}

	@Test
	public void aNoteIsAddedEditedAndDeleted() throws Exception {
		TerminalNotes list = notes(25);
		TerminalNoteUpdate u = editor(list, -1);
		// A new note starts on the first status; positions 1 and 2 select Open Issue and Resolved,
		// as the assertions after each save show.
		assertEquals("Note", ((Spinner) u.findViewById(R.id.note_status)).getSelectedItem().toString());
		((Spinner) u.findViewById(R.id.note_status)).setSelection(1);
		note(u).setText("Cash cassette sticks.");
		u.findViewById(R.id.save).performClick();
		// finishInto waits for the editor to finish and returns to the list, so the list's reload
		// and the latest toast can be read.
		finishInto(list, u);
		assertEquals("Note added.", ShadowToast.getTextOfLatestToast());
		assertEquals("Cash cassette sticks.", rows(list, 3).get(0));
		assertEquals("Status: Open Issue", rows(list, 0).get(0));
		assertTrue(rows(list, 2).get(0).startsWith("operator\t"));

		u = editor(list, 0);
		assertEquals("Cash cassette sticks.", note(u).getText().toString());
		assertEquals("Open Issue", ((Spinner) u.findViewById(R.id.note_status)).getSelectedItem().toString());
		((Spinner) u.findViewById(R.id.note_status)).setSelection(2);
		note(u).setText("Cash cassette replaced.");
		u.findViewById(R.id.save).performClick();
		finishInto(list, u);
		assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
		assertEquals("Cash cassette replaced.", rows(list, 3).get(0));
		assertEquals("Status: Resolved", rows(list, 0).get(0));

		u = editor(list, 0);
		u.findViewById(R.id.delete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		finishInto(list, u);
		assertEquals("Note deleted.", ShadowToast.getTextOfLatestToast());
		// After the delete the list equals the seeded five again, which shows that the add and the
		// edit left no extra row behind.
		assertEquals(SEEDED, rows(list, 3));
	}

	@Test
	public void anEmptyNoteIsRefused() throws Exception {
		TerminalNoteUpdate u = editor(notes(25), -1);
		// Text of only spaces counts as empty. The editor stays open and the store still holds
		// five notes, so nothing was sent.
		note(u).setText("  ");
		u.findViewById(R.id.save).performClick();
		assertEquals("Enter the text of the note.", ShadowToast.getTextOfLatestToast());
		assertFalse(u.isFinishing());
		assertEquals(5, server.store.getAsJsonObject("notes").getAsJsonArray("NW100001").size());
	}

	@Test
	public void aPageThatFailsToLoadAddsNothing() throws Exception {
		// Removing the Updated field from the fifth note makes the page holding it, the third with
		// pages of 2, fail. The two scrolls load page two and then the failing page, and the four
		// earlier rows must stay with nothing added.
		server.store.getAsJsonObject("notes").getAsJsonArray("NW100001").get(4).getAsJsonObject().remove("Updated");
		TerminalNotes n = notes(2);
		scrollToEnd(n);
		scrollToEnd(n);
		assertEquals(SEEDED.subList(0, 4), rows(n, 3));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		mainMenu("operator", "operator1");
		// The Location extra is given here; aTerminalWithoutItsLocationLoads covers leaving it
		// out.
		TerminalNotes n = whileLoading(() -> Robolectric.buildActivity(TerminalNotes.class,
				new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW100001").putExtra("Location", "Pike Market Deli")).setup(), true, true,
				a -> a.getListAdapter() != null);
		assertEquals(SEEDED, rows(n, 3));
	}

	@Test
	public void aTerminalWithoutItsLocationLoads() throws Exception {
		mainMenu("operator", "operator1");
		// Two ways to name the terminal without a location: an id extra alone, and a content URI
		// whose last segment is the id followed by an encoded space and a dash with nothing after
		// it.
		for (Intent i : List.of(new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "NW100001"),
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.lanleto.tms/terminals/NW100001%20-")))) {
			TerminalNotes n = start(TerminalNotes.class, i);
			waitFor(() -> n.getListAdapter() != null);
			assertEquals(SEEDED, rows(n, 3));
		}
	}
}
