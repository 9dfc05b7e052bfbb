/*
 * Exercises login against the stub server. It covers empty-field toasts and the session ids and
 * tokens kept after a login. It also covers the dialog for each password status and the expired
 * password's ChangePassword web page, completed or canceled. Remember-me, which saves the username
 * and a scrambled password, is tested too. A lost session sends the user through ReLogin's alert
 * to Login, even when ReLogin is recreated. The stub server's store is read to check the session
 * and is emptied to cause the session fault.
 */
package com.lanleto.tms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServer.str;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.Entry;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	/**
	 * Resolves a string resource and reuses the base class's dialogSaying for the text.
	 */
	private AlertDialog dialogSaying(int message) {
		return dialogSaying(global.getString(message));
	}

	@Test
	public void emptyFieldsAreRefusedAndALoginKeepsTheSession() throws Exception {
		login("", "viewer1");
		waitFor(() -> "User Name can not be empty.".equals(ShadowToast.getTextOfLatestToast()));
		// Each empty field has its own toast, checked one after the other.
		login("viewer", "");
		waitFor(() -> "Password can not be empty.".equals(ShadowToast.getTextOfLatestToast()));
		mainMenu("viewer", "viewer1");
		// The stored session row for user 102 must match what the app keeps after login.
		JsonObject session = server.find("sessions", "UserID", "102");
		assertEquals(str(session, "SessionID"), global.getSessionID());
		assertEquals(str(session, "AuthToken"), global.getAuthenticationToken());
		assertEquals(102, global.getUserID());
		assertEquals(20, global.getUserPartnerID());
	}

	@Test
	public void aWrongPasswordAndEachPasswordStatusShowTheirMessage() throws Exception {
		// Each row holds a username, a password and the message resource the refusal must show.
		Object[][] cases = { { "viewer", "viewer2", R.string.login_failed }, { "locked", "locked1", R.string.login_failed_msg_1 },
				{ "disabled", "disabled1", R.string.login_failed_msg_3 }, { "expired", "expired1", R.string.login_failed_msg_2 } };
		for (Object[] c : cases) {
			Activity login = login((String) c[0], (String) c[1]);
			dialogSaying((Integer) c[2]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Running the main looper lets work posted by the button click happen before the next
			// assertion.
			shadowOf(Looper.getMainLooper()).idle();
			// Only the expired password leads on to another screen; the other refusals stay on
			// Login.
			assertEquals("expired".equals(c[0]), shadowOf(login).peekNextStartedActivity() != null);
		}
		assertFalse(global.isLoggedIn());
	}

	/** Expired password → its dialog → ChangePassword; the page's redirect closes it with its result. */
	private void changePassword(String form) throws Exception {
		Activity login = login("expired", "expired1");
		dialogSaying(R.string.login_failed_msg_2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChangePassword change = next(login);
		WebView web = change.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(global.getString(R.string.password_change_uri), page);
		// A null form takes the page's cancel redirect; otherwise the redirect comes from
		// submitting the form to the stub page.
		String redirect = form == null ? global.getString(R.string.password_change_canceled) : submit(page, form);
		// The web client handling the redirect URL is what finishes ChangePassword.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		assertEquals(true, change.isFinishing());
		// Handing the result back to Login is what makes it show the completed or canceled toast
		// checked by the caller.
		shadowOf(login).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), null);
	}

	@Test
	public void changePasswordCompletesOrCancels() throws Exception {
		changePassword(null);
		assertEquals("Password change canceled", ShadowToast.getTextOfLatestToast());
		changePassword("userName=expired&oldPassword=expired1&newPassword=fresh22");
		assertEquals("Password change completed", ShadowToast.getTextOfLatestToast());
		// The old expired password is replaced, so the new one logs in.
		mainMenu("expired", "fresh22");
	}

	@Test
	public void rememberMeLogsInByItselfNextTime() throws Exception {
		Entry entry = entry();
		entry.findViewById(R.id.entry_loginbutton).performClick();
		Activity login = next(entry);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText("operator");
		((EditText) dialog.findViewById(R.id.login_password)).setText("operator1");
		// Ticking remember-me before confirming makes the login store the credentials.
		dialog.findViewById(R.id.remember_user).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(login);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
		assertEquals("operator", prefs.getString("username", ""));
		// The stored password is the scrambled form, not the typed text.
		assertEquals(global.scramblePassword("operator1"), prefs.getString("password", ""));

		entry = entry();
		entry.findViewById(R.id.entry_loginbutton).performClick();
		// The second time no credentials are typed; the saved ones carry Entry through Login to
		// the next screen, and the user is the operator, 101.
		next(next(entry));
		assertEquals(101, global.getUserID());
	}

	@Test
	public void aSessionFaultLogsOffAndReLoginLeadsToLoginEvenRotated() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		waitFor(() -> menu.getListAdapter() != null);
		// An empty sessions collection drops the live session, so the refresh fails with a session
		// fault.
		server.store.add("sessions", new JsonArray());
		click(menu, R.id.menu_refresh);
		ActivityController<ReLogin> c = nextController(menu);
		AlertDialog before = dialogSaying(R.string.lost_session);
		ReLogin relogin = c.recreate().get(); // rotated while its alert shows
		assertFalse(global.isLoggedIn());
		// The recreated ReLogin shows its own alert, not the one from before rotation.
		assertNotSame(before, dialogSaying(R.string.lost_session));
		dialogSaying(R.string.lost_session).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Login.class.getName(), shadowOf(relogin).getNextStartedActivity().getComponent().getClassName());
	}
}
