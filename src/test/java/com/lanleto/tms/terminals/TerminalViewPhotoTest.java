/*
 * Exercises the photo screen opened from the overview's photo links for NW100001. It covers
 * picking from the gallery or the camera, the confirmation before an upload or delete, what the
 * overview then shows, and the failure paths. photo(link) keeps the overview in a field so that
 * tests can return to it with finishInto. Gallery input is a PNG built in memory and registered on
 * the content resolver. Camera input is a file written to external storage or a thumbnail extra,
 * and the server's photo list is read back to count uploads and deletes.
 */
package com.lanleto.tms.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TerminalViewPhotoTest extends AppTestBase {

	/**
	 * Set by photo() or by the test itself, and read after finishInto to check what the overview
	 * shows once the photo screen has gone.
	 */
	private TerminalOverview overview;

	/** The overview of NW100001 and the photo screen of its photo link of this id. */
	private TerminalViewPhoto photo(int link) throws Exception {
		overview = overview("operator", "pike");
		overview.findViewById(link).performClick();
		return next(overview);
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// A blank RGB image of the given size encoded as PNG; only its dimensions matter to the
		// assertions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", b);
		return b.toByteArray();
	}

	private static Bitmap shown(Activity a, int id) {
		// anUploadCancelledAtItsConfirmationSavesNothing expects null from this after a cancel, so
		// the cleared view must still hold a BitmapDrawable with no bitmap.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	/** Picks an item of the photo options dialog and returns the intent the screen started for it. */
	private static Intent pickOption(TerminalViewPhoto p, int item) {
		// The tests use item 0 for the gallery and item 1 for the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(p).getNextStartedActivity();
	}

	/** Presses OK (or cancel) of the confirmation dialog. */
	private static void confirm(boolean ok) {
		Dialog d = ShadowDialog.getLatestDialog();
		// In Android's alert dialog layout, button1 is the positive button and button3 the neutral
		// one, so cancel here is the neutral button.
		d.findViewById(ok ? android.R.id.button1 : android.R.id.button3).performClick();
	}

	private JsonArray photos() {
		// NW100001 starts with two stored photos; an upload makes three and a delete leaves one.
		return server.store.getAsJsonObject("photos").getAsJsonArray("NW100001");
	}

	@Test
	public void aPickedPictureIsUploadedAndShown() throws Exception {
		TerminalViewPhoto p = photo(R.id.terminal_photo_other);
		Intent pick = pickOption(p, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(p.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(40, 30)));
		// The 40 by 30 picture is shown 20 wide, and after the upload the overview shows the same
		// width.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(20, shown(p, R.id.terminal_photo).getWidth());
		confirm(true);
		// The upload finishes the screen, and the overview shows a progress view until the upload
		// is done, so the wait is for that view to turn GONE.
		finishInto(overview, p);
		waitFor(() -> overview.findViewById(R.id.terminal_photo_other_progress).getVisibility() == android.view.View.GONE);
		assertEquals("Picture Uploaded Successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals(3, photos().size());
		assertEquals(20, shown(overview, R.id.terminal_photo_other).getWidth());
	}

	@Test
	public void aTakenPictureIsUploadedWithItsTime() throws Exception {
		TerminalViewPhoto p = photo(R.id.terminal_photo_signage);
		Intent camera = pickOption(p, 1);
		// The camera result carries no data, so the picture comes from scpic.jpg, written here
		// first; 60 pixels wide becomes 30 on the overview.
		Files.write(new File(Environment.getExternalStorageDirectory(), "scpic.jpg").toPath(), png(60, 80));
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
		confirm(true);
		finishInto(overview, p);
		waitFor(() -> overview.findViewById(R.id.terminal_photo_signage_progress).getVisibility() == android.view.View.GONE);
		assertEquals(30, shown(overview, R.id.terminal_photo_signage).getWidth());
		// The camera upload also records when the picture was taken, stored as Taken on the new
		// third photo.
		assertNotNull(photos().get(2).getAsJsonObject().get("Taken"));
	}

	@Test
	public void thePhotoIsShownAndDeletedAfterItsConfirmation() throws Exception {
		TerminalViewPhoto p = photo(R.id.terminal_photo_location);
		waitFor(() -> ((ImageView) p.findViewById(R.id.terminal_photo)).getDrawable() != null);
		assertEquals(3, shown(p, R.id.terminal_photo).getWidth());
		// A long press on the photo opens the options, where item 2 is delete; cancelling keeps
		// both photos and the screen.
		p.findViewById(R.id.terminal_photo).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		confirm(false);
		assertEquals(2, photos().size());
		assertFalse(p.isFinishing());
		// The delete menu item confirmed with OK removes the photo, finishes the screen and puts
		// the camera drawable back on the overview's link.
		shadowOf(p).clickMenuItem(R.id.menu_deleteimage);
		confirm(true);
		finishInto(overview, p);
		assertEquals("Picture Deleted Successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, photos().size());
		assertEquals(R.drawable.camera, shadowOf(((ImageView) overview.findViewById(R.id.terminal_photo_location)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anUploadCancelledAtItsConfirmationSavesNothing() throws Exception {
		TerminalViewPhoto p = photo(R.id.terminal_photo_other);
		Intent pick = pickOption(p, 0);
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(p.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png(40, 30)));
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		// Cancelling the upload clears the shown picture, reopens the options dialog and sends
		// nothing.
		confirm(false);
		assertNull(shown(p, R.id.terminal_photo));
		assertEquals("Pick from Gallery", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
		assertFalse(p.isFinishing());
		assertEquals(2, photos().size());
	}

	@Test
	public void aNewIntentShowsThePhotoOfItsTerminal() throws Exception {
		overview = overview("admin", "pike");
		overview.findViewById(R.id.terminal_photo_location).performClick();
		TerminalViewPhoto p = next(overview);
		waitFor(() -> ((ImageView) p.findViewById(R.id.terminal_photo)).getDrawable() != null);
		// A new intent naming another terminal replaces the shown photo with that terminal's
		// 2-pixel-wide one, without restarting the screen.
		newIntent(p, new Intent(Intent.ACTION_VIEW).putExtra("TerminalId", "HB300001").putExtra("Category", 3).putExtra("ImageOnDB", true));
		waitFor(() -> shown(p, R.id.terminal_photo).getWidth() == 2);
	}

	@Test
	public void afterARotationThePhotoIsDeletedForItsTerminal() throws Exception {
		overview = overview("operator", "pike");
		overview.findViewById(R.id.terminal_photo_location).performClick();
		ActivityController<TerminalViewPhoto> c = nextController(overview);
		waitFor(() -> ((ImageView) c.get().findViewById(R.id.terminal_photo)).getDrawable() != null);
		// After recreate the new activity still knows its terminal, so the delete removes
		// NW100001's photo and leaves one.
		c.recreate();
		shadowOf(c.get()).clickMenuItem(R.id.menu_deleteimage);
		confirm(true);
		waitFor(c.get()::isFinishing);
		assertEquals(1, photos().size());
	}

	@Test
	public void withoutATerminalTheScreenAsksForOne() throws Exception {
		mainMenu("operator", "operator1");
		// With no TerminalId extra the screen stays open instead of finishing.
		TerminalViewPhoto p = start(TerminalViewPhoto.class, new Intent(Intent.ACTION_VIEW));
		assertFalse(p.isFinishing());
	}

	@Test
	public void aPictureThatFailsToLoadLeavesThePhotoShown() throws Exception {
		TerminalViewPhoto p = photo(R.id.terminal_photo_location);
		waitFor(() -> ((ImageView) p.findViewById(R.id.terminal_photo)).getDrawable() != null);
		shadowOf(p).clickMenuItem(R.id.menu_gallery);
		// Content URI 8 has no registered stream, so loading fails with a toast, and the photo
		// already shown must not be recycled.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		assertEquals("Could not load the image", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(p, R.id.terminal_photo).isRecycled());
	}

	@Test
	public void aTakenPictureWithoutItsFileUsesTheThumbnail() throws Exception {
		TerminalViewPhoto p = photo(R.id.terminal_photo_other);
		Intent camera = pickOption(p, 1);
		// With scpic.jpg deleted, the screen falls back to the data extra's 4 by 5 thumbnail and
		// stays open.
		new File(Environment.getExternalStorageDirectory(), "scpic.jpg").delete();
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 5, Bitmap.Config.ARGB_8888)));
		assertFalse(p.isFinishing());
		assertEquals(4, shown(p, R.id.terminal_photo).getWidth());
	}

	@Test
	public void leftWhileLoadingLoadsOnReturn() throws Exception {
		overview = overview("operator", "pike");
		overview.findViewById(R.id.terminal_photo_location).performClick();
		// Unlike the other screens' tests, which pass true, this passes false as the first flag;
		// readiness is a drawable on the photo view.
		TerminalViewPhoto p = whileLoading(() -> nextController(overview), false, true, a -> ((ImageView) a.findViewById(R.id.terminal_photo)).getDrawable() != null);
		assertEquals(3, shown(p, R.id.terminal_photo).getWidth());
	}
}
