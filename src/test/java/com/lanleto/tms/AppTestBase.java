package com.lanleto.tms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.lanleto.tms.common.TMSMainMenuEntry;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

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

	/** Logs in and opens the main menu. */
	protected MainMenu mainMenu(String user, String password) throws Exception {
		return next(login(user, password));
	}

	/** Chooses the main menu's entry of this id. */
	protected void choose(MainMenu menu, int id) {
		waitFor(() -> menu.getListAdapter() != null);
		for (int i = 0; i < menu.getListAdapter().getCount(); i++)
			if (((TMSMainMenuEntry) menu.getListAdapter().getItem(i)).id == id) {
				menu.getListView().performItemClick(null, i, 0);
				return;
			}
		fail("no menu entry " + id);
	}

	/** The device's location, from an enabled GPS. */
	protected void locate(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		ShadowLocationManager lm = shadowOf((LocationManager) global.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.simulateLocation(l);
	}
}
