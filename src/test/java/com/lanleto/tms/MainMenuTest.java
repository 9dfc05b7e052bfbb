/*
 * The main menu is checked against the server's user rights and popup settings. Its entries must
 * follow each user's rights and open their screens, and logout must clear the stored password.
 * Reload must fetch rights afresh. Popups and the privacy policy must show once per day and record
 * that day. Required notifications must show one after another in a single dialog, with each OK
 * marking one acknowledged on the server. The email-reports page's form must reach the server.
 */
package com.lanleto.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.google.gson.JsonParser;
import com.lanleto.tms.common.TMSMainMenuEntry;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainMenuTest extends AppTestBase {

	/**
	 * Each entry's label, in list order.
	 */
	private List<String> entries(MainMenu menu) {
		List<String> texts = new ArrayList<>();
		ListAdapter a = menu.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			texts.add(((TMSMainMenuEntry) a.getItem(i)).text);
		return texts;
	}

	@Test
	public void theMenuFollowsTheUsersRightsAndEachEntryOpensItsScreen() throws Exception {
		MainMenu menu = mainMenu("viewer", "viewer1");
		waitFor(() -> menu.getListAdapter() != null);
		assertEquals("[Terminal Search, Alerts, Favorites, Terminal Locator, Quick Reports, Terminal Status, Transaction Summary, "
				+ "Recent Transactions, Tools, Error Code Lookup, Settings, What's New, Reload, Logout]", entries(menu).toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
		// A stored password lets logout be seen emptying it to "".
		prefs.edit().putString(LocalSettings.PASSWORD, global.scramblePassword("viewer1")).commit();
		click(menu, R.id.sidebar_logout);
		assertEquals(Entry.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", prefs.getString(LocalSettings.PASSWORD, null));
		assertFalse(global.isLoggedIn());

		MainMenu all = mainMenu("operator", "operator1");
		waitFor(() -> all.getListAdapter() != null);
		List<String> opened = new ArrayList<>();
		ListAdapter a = all.getListAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			int id = ((TMSMainMenuEntry) a.getItem(p)).id;
			// Only the screen entries 1-18 are clicked, and the refresh, what's-new and logout
			// rows are skipped. The list order puts 5 after 10, and both 7 and 9 open
			// TerminalGeneralInfo.
			if (id >= 1 && id <= 18) {
				all.getListView().performItemClick(null, p, p);
				opened.add(id + shadowOf(all).getNextStartedActivity().getComponent().getShortClassName());
			}
		}
		assertEquals("[1.terminals.TerminalOverview, 2.alerts.TMSAlerts, 3.FavoriteShortcuts, 4.terminals.TerminalLocatorPrivate, "
				+ "6.terminals.TerminalBindKeys, 7.terminals.TerminalGeneralInfo, 8.terminals.TerminalClone, 9.terminals.TerminalGeneralInfo, "
				+ "10.terminals.TerminalCashManagement, 5.EmailReports, 11.reports.TerminalStatus, 12.reports.ACHSummary, 13.reports.TransSummary, "
				+ "14.reports.TerminalRecentTransactions, 15.terminals.TerminalConfigurationDetails, 16.PhoneBook, "
				+ "17.errorcodes.TerminalErrorCodes_Make, 18.LocalSettings]", opened.toString());
	}

	@Test
	public void reloadRefetchesTheMenuAndWhatsNewShowsItsNotice() throws Exception {
		MainMenu menu = mainMenu("viewer", "viewer1");
		waitFor(() -> menu.getListAdapter() != null);
		// Viewer's rights are changed on the server after login, so only a real refetch on reload
		// can change the list.
		server.find("users", "UserName", "viewer").add("Rights", JsonParser.parseString("[17, 18]"));
		click(menu, R.id.menu_refresh);
		waitFor(() -> entries(menu).toString().equals("[Tools, Error Code Lookup, Settings, What's New, Reload, Logout]"));
		click(menu, R.id.sidebar_whatsnew);
		assertEquals(global.getString(R.string.whats_new_details), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The showing dialogs whose web view was given a page or data holding this text. */
	private List<AlertDialog> webDialogs(String text) {
		List<AlertDialog> found = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && shadowOf((AlertDialog) d).getView() instanceof WebView w) {
				ShadowWebView web = shadowOf(w);
				if ((web.getLastLoadedUrl() + (web.getLastLoadData() == null ? "" : web.getLastLoadData().data)).contains(text))
					found.add((AlertDialog) d);
			}
		return found;
	}

	@Test
	public void popupsDueTodayShowOnceAndRecordTheirDate() throws Exception {
		// one day for the whole test: near midnight it waits for the new day, then reads the day once
		LocalTime now = LocalTime.now();
		if (now.isAfter(LocalTime.of(23, 59)))
			Thread.sleep(Duration.between(now, LocalTime.MAX).toMillis() + 1000);
		String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		server.store.getAsJsonObject("settings").addProperty("ShowPopup", true);
		server.store.getAsJsonObject("settings").addProperty("ShowPrivacyPolicyPopup", true);
		MainMenu menu = mainMenu("viewer", "viewer1");
		for (String page : new String[] { "http://localhost:8642/TMS/Popup.aspx", "http://localhost:8642/TMS/PrivacyPolicy.aspx" }) {
			// Each page shows in exactly one dialog before OK dismisses it.
			assertEquals(1, webDialogs(page).size());
			webDialogs(page).get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitFor(() -> menu.getListAdapter() != null);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
		assertEquals(today, prefs.getString("showDate", ""));
		assertEquals(today, prefs.getString("privacyPolicyshowDate", ""));
		// The fetched settings are kept as the strings "true" and "false".
		assertEquals("true", prefs.getString("showPopup", ""));
		assertEquals("true", prefs.getString("showPrivacyPolicyPopup", ""));

		mainMenu("viewer", "viewer1");
		// "/TMS/P" matches both pages, so a second login on the same day shows neither.
		assertEquals(0, webDialogs("/TMS/P").size());
	}

	@Test
	public void thePopupSettingsTheMenuFetchesAreTheOnesItsStartReads() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(global);
		// The stored "true" values differ from the server's off settings, so rewriting them to
		// "false" shows that the fetch took place.
		prefs.edit().putString("showPopup", "true").putString("showPrivacyPolicyPopup", "true").commit(); // since turned off
		start(MainMenu.class, new Intent());
		waitFor(() -> "false".equals(prefs.getString("showPopup", "")) && "false".equals(prefs.getString("showPrivacyPolicyPopup", "")));
		MainMenu again = start(MainMenu.class, new Intent());
		// A second start reads the values the first one stored.
		assertEquals("false", again.showPopup);
		assertEquals("http://localhost:8642/TMS/PrivacyPolicy.aspx", again.privacyPolicyPath);
	}

	@Test
	public void requiredNotificationsShowOneByOneAndTheSystemStatusInItsColour() throws Exception {
		mainMenu("operator", "operator1");
		waitFor(() -> webDialogs("New fee schedule").size() == 1 && webDialogs("Settlement files are delayed").size() == 1);
		// The system status shows as a web dialog whose HTML sets this background colour.
		assertEquals(1, webDialogs("<div style=\"background-color: rgb(219,123,43);").size());
		AlertDialog notice = webDialogs("New fee schedule").get(0);
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the first OK, the next notice is loaded into the same dialog rather than a new
		// one.
		waitFor(() -> webDialogs("Terms of service").contains(notice));
		// After the first OK, IDs 1 and 3 read acknowledged and 2 does not; after the second OK
		// all three do.
		assertEquals("[true, false, true]", acknowledged());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !notice.isShowing());
		assertEquals("[true, true, true]", acknowledged());
	}

	/**
	 * Reads each notification's Acknowledged flag from the server's records, for IDs 1 to 3 in
	 * order.
	 */
	private String acknowledged() {
		List<Boolean> flags = new ArrayList<>();
		for (int id = 1; id <= 3; id++)
			flags.add(server.find("notifications", "ID", "" + id).get("Acknowledged").getAsBoolean());
		return flags.toString();
	}

	@Test
	public void emailReportsOpensTheSitesPage() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		click(menu, 5);
		WebView web = next(menu).findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(global.getString(R.string.email_reports_uri), page);
		// Posts the page's form as a browser would; the server stores the decoded fields, with %40
		// turned back into @.
		submit(page, "report=ACH+Summary&email=ops%40northwind.example");
		assertEquals("[{\"Report\":\"ACH Summary\",\"Email\":\"ops@northwind.example\"}]", server.store.get("emailReportRequests").toString());
	}
}
