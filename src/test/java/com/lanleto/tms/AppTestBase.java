package com.lanleto.tms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.lanleto.tms.common.TMSMainMenuEntry;
import com.lanleto.tms.security.ReLogin;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The app hosted by Robolectric against the backend stand-in, started anew from its seed for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Global global;
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		global = (Global) RuntimeEnvironment.getApplication();
		server = StubServer.start(URI.create(global.getString(R.string.web_uri)).getPort());
		// a fresh process: Robolectric keeps the app's static fields from test to test
		ReflectionHelpers.setStaticField(MainMenu.class, "adapter", null);
		ReflectionHelpers.setStaticField(ReLogin.class, "showingMessage", false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds: requests run on background threads and post their results. */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, waiting for the request if there is none yet. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(intent[0].getComponent());
		return start((Class<T>) Class.forName(intent[0].getComponent().getClassName()), intent[0]);
	}

	/** A browser's submit of a page's form: posts it and answers where it redirects to, or else the page. */
	protected String submit(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		String location = c.getHeaderField("Location");
		return location != null ? location : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The app's start screen. */
	protected Entry entry() {
		return start(Entry.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Entry → Login: fills the login dialog and presses Login. */
	protected Activity login(String user, String password) throws Exception {
		Entry entry = entry();
		entry.findViewById(R.id.entry_loginbutton).performClick();
		Activity login = next(entry);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_username)).setText(user);
		((EditText) dialog.findViewById(R.id.login_password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return login;
	}

	/** Waits for the latest alert dialog to say this text, and answers it. */
	protected AlertDialog dialogSaying(String text) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the main menu's entry of this text, once the menu is loaded. */
	protected void click(MainMenu menu, String text) {
		waitFor(() -> menu.getListAdapter() != null);
		ListAdapter a = menu.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (((TMSMainMenuEntry) a.getItem(i)).text.equals(text)) {
				menu.getListView().performItemClick(null, i, i);
				return;
			}
		fail("No menu entry " + text);
	}

	/** Logs in and opens the main menu. */
	protected MainMenu mainMenu(String user, String password) throws Exception {
		return next(login(user, password));
	}
}
