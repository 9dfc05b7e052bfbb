package com.lanleto.tms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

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

	/** Clicks the main menu entry of this id and starts what it opens. */
	protected <T extends Activity> T open(MainMenu menu, int id) throws Exception {
		waitFor(() -> menu.getListAdapter() != null && menu.getListAdapter().getCount() > 3);
		ListView list = menu.getListView();
		int i = 0;
		while (((TMSMainMenuEntry) list.getItemAtPosition(i)).id != id) i++;
		shadowOf(list).performItemClick(i);
		return next(menu);
	}

	/** An attribute of the searching screen's searchable metadata (res/xml/searchable_*.xml). */
	protected String searchable(Activity searching, String attribute) throws Exception {
		int res = searching.getPackageManager().getActivityInfo(searching.getComponentName(), PackageManager.GET_META_DATA)
				.metaData.getInt("android.app.searchable");
		XmlResourceParser xml = searching.getResources().getXml(res);
		while (xml.next() != XmlResourceParser.START_TAG) ;
		return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
	}

	/** What the search system shows for the typed text: the suggestions' intent data ids from the screen's provider. */
	protected String[] suggestions(Activity searching, String text) throws Exception {
		Cursor c = searching.getContentResolver().query(Uri.parse("content://" + searchable(searching, "searchSuggestAuthority") + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text)), null, null, null, null);
		String[] ids = new String[c == null ? 0 : c.getCount()];
		for (int i = 0; i < ids.length && c.moveToPosition(i); i++)
			ids[i] = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		return ids;
	}

	/** Picking a suggestion: the searching screen started with the VIEW intent the metadata makes of its id. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T pick(T searching, String id) throws Exception {
		return start((Class<T>) searching.getClass(), new Intent(searchable(searching, "searchSuggestIntentAction"),
				Uri.parse(searchable(searching, "searchSuggestIntentData") + "/" + Uri.encode(id))));
	}

	/** Taps a date field and sets the date picker it opens (month from 0). */
	protected void pickDate(View field, int year, int month, int day) {
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
