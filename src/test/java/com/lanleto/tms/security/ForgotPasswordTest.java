/*
 * Walks the forgotten-password path for the "viewer" user. The flow runs Entry, the login dialog's
 * forgot link and ForgotPassword, then ForgotPasswordEnterCode and ForgotPasswordEnterNew. Each
 * step's toast or dialog for missing, wrong or mismatched input is checked. The reset code is read
 * from the stub server's user record, standing in for the mailed one. The test ends by logging in
 * with the new password.
 */
package com.lanleto.tms.security;

import static org.junit.Assert.assertEquals;
import static stubserver.StubServer.str;

import android.app.Activity;
import android.widget.EditText;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.Entry;
import com.lanleto.tms.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgotPasswordTest extends AppTestBase {

	/**
	 * The trailing arguments alternate a view id (Integer) and its text, so their count must be
	 * even or the pair lookup overruns the array; a null toast skips the toast check.
	 */
	private void enter(Activity screen, int button, String toast, Object... fieldsAndTexts) {
		for (int i = 0; i < fieldsAndTexts.length; i += 2)
			((EditText) screen.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
		screen.findViewById(button).performClick();
		if (toast != null)
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMailedCodeSetsANewPasswordThatLogsIn() throws Exception {
		Entry entry = entry();
		entry.findViewById(R.id.entry_loginbutton).performClick();
		Activity login = next(entry);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.forgot_password).performClick();
		ForgotPassword forgot = next(login);
		// Only a username is given, so the send is refused.
		enter(forgot, R.id.send_email_button, "Please enter an email and username", R.id.username, "viewer");
		// The username typed in the previous call stays in its field, so this send carries both.
		enter(forgot, R.id.send_email_button, null, R.id.email, "viewer@harbor.example");
		dialogSaying("An email has been sent");
		String code = str(server.find("users", "UserName", "viewer"), "ResetToken"); // the code the e-mail brings

		forgot.findViewById(R.id.enter_code_text).performClick();
		ForgotPasswordEnterCode enterCode = next(forgot);
		enter(enterCode, R.id.submit_button, "Please enter your code");
		// A leading character added to the real code makes it invalid.
		enter(enterCode, R.id.submit_button, null, R.id.code_edit_text, "x" + code);
		dialogSaying("The code is invalid");
		enter(enterCode, R.id.submit_button, null, R.id.code_edit_text, code);

		ForgotPasswordEnterNew enterNew = next(enterCode);
		// The first try has only the new password, the second a differing verification, and the
		// third a matching one.
		enter(enterNew, R.id.submit_button, "Please enter your new password", R.id.password_edit_text, "harbor9");
		enter(enterNew, R.id.submit_button, "Passwords must match", R.id.password_verify_edit_text, "harbor8");
		enter(enterNew, R.id.submit_button, null, R.id.password_verify_edit_text, "harbor9");
		dialogSaying("Password reset was successful");
		// The new password must now open the main menu.
		mainMenu("viewer", "harbor9");
	}
}
