package com.lanleto.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.common.TMSMainMenuEntry;
import com.lanleto.tms.controls.EndlessAdapter;
import com.lanleto.tms.security.ReLogin;
import com.lanleto.tms.terminals.TerminalOverview;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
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
		// Under Robolectric the application object is the app's Global.
		global = (Global) RuntimeEnvironment.getApplication();
		// The server listens on the port of web_uri, so the app's requests reach it without
		// changing the URI.
		server = StubServer.start(URI.create(global.getString(R.string.web_uri)).getPort());
		// a fresh process: Robolectric keeps the app's static fields from test to test
		ReflectionHelpers.setStaticField(TMSFavoritesManager.class, "dbHelper", null);
		// Each cached static is cleared, so no test inherits the helper, manager or menu adapter
		// of the one before.
		ReflectionHelpers.setStaticField(FavoriteShortcuts.class, "favManager", null);
		ReflectionHelpers.setStaticField(MainMenu.class, "adapter", null);
		// Reset so this test's re-login message can show again.
		ReflectionHelpers.setStaticField(ReLogin.class, "showingMessage", false);
	}

	@After
	public void stopServer() {
		// Stopping frees the port for the next test's server.
		server.stop();
	}

	/** Runs the main looper until the condition holds: requests run on background threads and post their results. */
	protected void waitFor(BooleanSupplier condition) {
		// Fails after 15 s in all, however often the condition is polled.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs whatever background requests have posted back before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				// A short pause lets background threads progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, waiting for the request if there is none yet. */
	protected <T extends Activity> T next(Activity from) throws Exception {
		return this.<T>nextController(from).get();
	}

	/** The same, as its controller: to rotate it (recreate()) or to leave it and return (pause(), resume()). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> nextController(Activity from) throws Exception {
		Intent[] intent = new Intent[1];
		// getNextStartedActivity consumes the intent, so the one it returns is kept in the array
		// for the lines below.
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		// An intent without a component cannot be turned into an activity class here.
		assertNotNull(intent[0].getComponent());
		// T is whatever the caller expects; a different screen fails with ClassCastException at
		// the caller's assignment.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent[0].getComponent().getClassName()), intent[0]).setup();
	}

	private final List<Runnable> held = new ArrayList<>();

	/** Holds the screens' requests (AsyncTasks) from now on: they are still running until releaseRequests(). */
	protected void holdRequests() {
		// From now on a task that is executed is only added to the list and does not run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/** Runs the held requests one after the other, as the app's execute() does, and those that follow as they come. */
	protected void releaseRequests() {
		// Restored before the held tasks are submitted, so tasks started by their results are not
		// held.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
		held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		// Cleared so that a later release does not run them a second time.
		held.clear();
	}

	/**
	 * Opens a screen with its requests held, rotates it and then leaves it and returns, as asked, while they run,
	 * lets them run and gives the screen once it shows its data: it loads anew.
	 */
	protected <T extends Activity> T whileLoading(Callable<ActivityController<T>> open, boolean rotate, boolean leave, Predicate<T> shown)
			throws Exception {
		holdRequests();
		ActivityController<T> c = open.call();
		// recreate() replaces the activity instance, which is why the checks below read c.get()
		// each time.
		if (rotate) c.recreate();
		if (leave) c.pause().resume();
		releaseRequests();
		waitFor(() -> shown.test(c.get()));
		return c.get();
	}

	/** A browser's submit of a page's form: posts it and answers where it redirects to, or else the page. */
	protected String submit(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Not following redirects keeps the Location header readable.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing the body before any header is read sends the POST.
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
		// The login dialog is the latest alert dialog once the Login screen has started.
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

	/** Logs in and opens the main menu. */
	protected MainMenu mainMenu(String user, String password) throws Exception {
		return next(login(user, password));
	}

	/** Presses a button of the latest alert dialog and runs what the press posts. */
	protected void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs what the click posts before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the main menu's entry of this id (1-18, or R.id.menu_refresh, sidebar_whatsnew, sidebar_logout), once the menu is loaded. */
	protected void click(MainMenu menu, int id) {
		// The menu counts as loaded only once it lists more than three entries, not merely once it
		// has an adapter.
		waitFor(() -> menu.getListAdapter() != null && menu.getListAdapter().getCount() > 3);
		for (int i = 0; i < menu.getListAdapter().getCount(); i++)
			if (((TMSMainMenuEntry) menu.getListAdapter().getItem(i)).id == id) {
				menu.getListView().performItemClick(null, i, i);
				return;
			}
		// Reached when the user's rights leave that entry out of the menu.
		fail("No main menu entry " + id);
	}

	/** Clicks the main menu's entry of this id and starts the screen it asks for. */
	protected <T extends Activity> T menuEntry(MainMenu menu, int id) throws Exception {
		click(menu, id);
		return next(menu);
	}

	protected SearchableInfo searchable;
	protected MainMenu menu;

	/** The suggestions the system's search asks the searchable's provider for, as it asks them. */
	protected Cursor suggest(Class<? extends Activity> screen, String text) throws Exception {
		// Read from the screen's manifest meta-data, as the system does; kept for pick().
		searchable = SearchableInfo.getActivityMetaData(global, global.getPackageManager().getActivityInfo(
				new ComponentName(global, screen), PackageManager.GET_META_DATA), 0);
		return ((SearchManager) global.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, text);
	}

	/** The suggestions' texts: none where the provider answers no cursor (an answer without rows). */
	protected static List<String> texts(Cursor c) {
		List<String> l = new ArrayList<>();
		// A null cursor gives an empty list.
		while (c != null && c.moveToNext())
			l.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		return l;
	}

	/** The intent the search makes of the suggestion the cursor is on. */
	protected Intent pick(Cursor c) {
		// Needs suggest() first, for searchable. The id is URI-encoded before it is appended, e.g.
		// "A B" becomes "A%20B".
		return new Intent(searchable.getSuggestIntentAction()).setComponent(searchable.getSearchActivity()).setData(Uri.parse(
				searchable.getSuggestIntentData() + "/" + Uri.encode(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)))));
	}

	/** Picks the first suggestion for the text in a searching screen's search, as the user does. */
	protected void search(Activity screen, String text) throws Exception {
		Cursor c = suggest(screen.getClass(), text);
		// The text must match at least one suggestion, or reading the row fails.
		c.moveToFirst();
		newIntent(screen, pick(c));
		c.close();
	}

	/** Logs in, opens the terminal search and picks the first suggestion for the text. */
	protected TerminalOverview overview(String user, String text) throws Exception {
		// The password is the user name followed by 1, as for operator1 and viewer1; the menu is
		// kept for later use.
		TerminalOverview o = menuEntry(menu = mainMenu(user, user + "1"), 1);
		search(o, text);
		// Shown once the last communication is no longer N/A and all three photo throbbers are
		// gone.
		waitFor(() -> o.findViewById(R.id.terminal_last_communication) != null && !text(o, R.id.terminal_last_communication).equals("N/A")
				&& o.findViewById(R.id.terminal_photo_terminal_progress).getVisibility() == View.GONE
				&& o.findViewById(R.id.terminal_photo_location_progress).getVisibility() == View.GONE
				&& o.findViewById(R.id.terminal_photo_signage_progress).getVisibility() == View.GONE);
		return o;
	}

	/** Hands a new intent to a running (singleTop) screen, as the system does. */
	protected static void newIntent(Activity a, Intent intent) {
		// onNewIntent is protected, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(a, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
	}

	protected static String text(Activity o, int id) {
		return ((TextView) o.findViewById(id)).getText().toString();
	}

	/** Picks the overview's option of this text and starts its screen. */
	protected <T extends Activity> T overviewOption(TerminalOverview o, String text) throws Exception {
		o.findViewById(R.id.terminal_options_label).performClick();
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < options.getAdapter().getCount(); i++)
			if (options.getAdapter().getItem(i).toString().equals(text)) {
				options.performItemClick(null, i, i);
				return next(o);
			}
		throw new AssertionError("No option " + text);
	}

	/** A line of each row of an endless list (without its pending row). */
	protected static List<String> rows(ListActivity a, int line) {
		List<String> l = new ArrayList<>();
		// superGetCount leaves out the pending row, so getItem reads only rows that hold data.
		for (int i = 0; i < ((EndlessAdapter) a.getListAdapter()).superGetCount(); i++)
			l.add(a.getListAdapter().getItem(i).toString().split("\n")[line]);
		return l;
	}

	/** Scrolls an endless list to its end: the list asks for its last row, a pending row that loads the next page. */
	protected void scrollToEnd(ListActivity a) {
		// Asking for the view at the last position is what makes the pending row load the next
		// page.
		View last = a.getListAdapter().getView(a.getListAdapter().getCount() - 1, null, a.getListView());
		waitFor(() -> last.findViewById(R.id.throbber).getVisibility() == View.GONE);
	}

	/** Waits for a screen started for a result to finish and hands its result to its caller (a list: waits for its reload). */
	protected void finishInto(Activity caller, Activity started) {
		waitFor(started::isFinishing);
		// The adapter before the result, so that a newly set one can be recognised.
		ListAdapter before = caller instanceof ListActivity ? ((ListActivity) caller).getListAdapter() : null;
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		// A caller that is not a list needs no wait.
		waitFor(() -> before == null || ((ListActivity) caller).getListAdapter() != null && ((ListActivity) caller).getListAdapter() != before);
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

	/** Taps a date field and sets the date picker it opens (month from 0). */
	protected void pickDate(View field, int year, int month, int day) {
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month counts from 0: 11 is December.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves the screen's favourite from its menu item, with the description the dialog suggests. */
	protected void saveFavourite(Activity screen) {
		shadowOf(screen).clickMenuItem(R.id.menu_favorite);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favorite saved!", ShadowToast.getTextOfLatestToast());
	}

	/** The descriptions main menu entry 3 lists. */
	protected List<String> favourites(MainMenu menu) throws Exception {
		FavoriteShortcuts favorites = menuEntry(menu, 3);
		List<String> saved = new ArrayList<>();
		for (int i = 0; i < favorites.getListAdapter().getCount(); i++)
			saved.add(favorites.getListAdapter().getItem(i).toString());
		return saved;
	}
}
