/*
 * The favourites list is checked against rows written straight into the app's database. The helper
 * stores each row with a user id, description, class id and JSON or plain class data. The list is
 * expected to show only the logged-in user's rows, to sort by either column header, and to rename
 * and delete through a long-press menu. Each class id is expected to start its screen with the
 * extras taken from the stored data.
 */
package com.lanleto.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.alerts.*;
import com.lanleto.tms.alerts.disputes.PendingDisputeDetail;
import com.lanleto.tms.alerts.disputes.PendingDisputesList;
import com.lanleto.tms.data.JSONHelper;
import com.lanleto.tms.data.TMSDBHelper;
import com.lanleto.tms.reports.ACHSummary;
import com.lanleto.tms.reports.TerminalStatus;
import com.lanleto.tms.reports.TransSummary;
import com.lanleto.tms.terminals.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FavoriteShortcutsTest extends AppTestBase {

	/**
	 * Stored as JSON class data; EXTRAS is the matching comma-separated key=value text expected
	 * among the started screen's extras.
	 */
	private static final Map<String, Object> TERMINAL = Map.of("terminalid", "NW100001", "location", "Pike Market Deli");
	private static final String EXTRAS = "TerminalId=NW100001,Location=Pike Market Deli";

	/**
	 * Set by each test before favorites() runs, because the database helper opens on this screen's
	 * context.
	 */
	private MainMenu menu;

	/** Stores favourites as the screens' favourite menu items do: description, class id, data; the user 0 stands for the logged-in one. */
	private void favorites(Object... userDescriptionClassData) {
		TMSDBHelper db = new TMSDBHelper(menu);
		// Reads the arguments four at a time; with 16 arguments, i takes 0, 4, 8 and 12.
		for (int i = 0; i < userDescriptionClassData.length; i += 4) {
			ContentValues v = new ContentValues();
			// 0 becomes the logged-in user's id, so a case can mix own rows with another user's,
			// such as 102 below.
			v.put("userid", (int) userDescriptionClassData[i] == 0 ? global.getUserID() : (int) userDescriptionClassData[i]);
			v.put("description", (String) userDescriptionClassData[i + 1]);
			v.put("classid", (int) userDescriptionClassData[i + 2]);
			Object data = userDescriptionClassData[i + 3];
			// A map is turned into JSON with the app's helper; anything else is stored as the
			// given string.
			v.put("classdata", data instanceof Map<?, ?> m ? new JSONHelper().createJSONString(new HashMap<>((Map<String, Object>) m)) : (String) data);
			db.getDatabase().insert("Favorites", null, v);
		}
		db.close();
	}

	/**
	 * Each row as its item text, a slash and its second text line (the screen's name), e.g. "Pike
	 * deli/Terminal Overview".
	 */
	private static List<String> rows(FavoriteShortcuts f) {
		List<String> l = new ArrayList<>();
		ListAdapter a = f.getListAdapter();
		for (int i = 0; i < a.getCount(); i++)
			l.add(a.getItem(i) + "/" + ((TextView) a.getView(i, null, f.getListView()).findViewById(android.R.id.text2)).getText());
		return l;
	}

	private static void submenu(FavoriteShortcuts f, int row, int item) {
		// A long press opens the row's menu; in the test, item 1 renames, 2 deletes the row and 3
		// deletes all.
		f.getListAdapter().getView(row, null, f.getListView()).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
	}

	@Test
	public void listsSortsRenamesAndDeletesTheUsersFavourites() throws Exception {
		menu = mainMenu("operator", "operator1");
		favorites(0, "Pike deli", 0, TERMINAL, 0, "airport keys", 2, TERMINAL, 0, "Contacts downtown", 6, TERMINAL, 102, "Harbor ferry", 0, TERMINAL);
		FavoriteShortcuts f = menuEntry(menu, 3);
		// Only the operator's three rows show, by description with no regard to case: "airport",
		// "Contacts", "Pike". The 102 row is left out.
		assertEquals(List.of("airport keys/Current Keys", "Contacts downtown/Contacts", "Pike deli/Terminal Overview"), rows(f));
		f.findViewById(R.id.classname_title).performClick();
		// One click on the screen-name header sorts ascending by that name, and a second click
		// sorts descending.
		assertEquals(List.of("Contacts downtown/Contacts", "airport keys/Current Keys", "Pike deli/Terminal Overview"), rows(f));
		f.findViewById(R.id.classname_title).performClick();
		assertEquals(List.of("Pike deli/Terminal Overview", "airport keys/Current Keys", "Contacts downtown/Contacts"), rows(f));
		f.findViewById(R.id.description_title).performClick();
		f.findViewById(R.id.description_title).performClick();
		assertEquals(List.of("Pike deli/Terminal Overview", "Contacts downtown/Contacts", "airport keys/Current Keys"), rows(f));

		// An empty description is refused with a toast and the next try is accepted; both go to
		// row 1.
		for (String[] e : new String[][] { { "", "The description can not be empty." }, { "Downtown contacts", "Favorite entry updated!" } }) {
			submenu(f, 1, 1);
			AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) edit.findViewById(R.id.favorites_update_description)).setText(e[0]);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(e[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(List.of("Pike deli/Terminal Overview", "Downtown contacts/Contacts", "airport keys/Current Keys"), rows(f));

		submenu(f, 0, 2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favorite entry deleted!", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Downtown contacts/Contacts", "airport keys/Current Keys"), rows(f));

		submenu(f, 0, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("All favorite deleted!", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), rows(f));
		// Deleting all removes only the operator's rows, so the row stored for user 102 still
		// lists when viewer logs in.
		assertEquals(List.of("Harbor ferry"), favourites(mainMenu("viewer", "viewer1")));
	}

	@Test
	public void eachFavouriteOpensItsScreenWithItsData() throws Exception {
		// Each case gives a class id, the screen it must start, its stored data and the expected
		// extras as key=value text; "" expects none.
		Object[][] cases = {
				{ 0, TerminalOverview.class, TERMINAL, "TerminalId=NW100001" },
				{ 1, TerminalTransactions.class, TERMINAL, EXTRAS },
				{ 2, TerminalMasterKeys.class, TERMINAL, EXTRAS },
				{ 3, TerminalGeneralInfo.class, Map.of("terminalid", "NW100001", "newTerminal", "false"), "TerminalId=NW100001, NewTerminal=false" },
				{ 4, TerminalSettlementDetails.class, TERMINAL, EXTRAS },
				{ 5, TerminalCashManagement.class, TERMINAL, EXTRAS },
				{ 6, TerminalContacts.class, TERMINAL, EXTRAS },
				{ 7, TerminalConfigurationDetails.class, TERMINAL, EXTRAS },
				{ 8, TerminalDisputes.class, TERMINAL, EXTRAS },
				{ 9, TerminalNotes.class, TERMINAL, EXTRAS },
				{ 11, ACHReturnsDetail.class, "", "" },
				{ 12, ExpiringContractsDetail.class, "", "" },
				{ 13, InactiveTerminalsDetail.class, "", "" },
				{ 14, IncompleteTerminalsDetail.class, "", "" },
				{ 15, LowBalancesDetail.class, "", "" },
				{ 16, OfflineTerminalsDetail.class, "", "" },
				{ 17, PendingDisputesList.class, "", "" },
				{ 18, SettlementChangesDetail.class, "", "" },
				{ 19, UnsettledFundsDetail.class, "", "" },
				{ 21, TerminalStatus.class, Map.of("reportingGroupId", "2", "partnerId", "1", "sortOption", "3"),
						"reportingGroupPosition=2,partnerPosition=1,sortOrder=3" },
				{ 22, ACHSummary.class, Map.of("achAccountID", "77", "achAccountDescription", "Operating"), "AccountId=77,AccountName=Operating" },
				{ 23, TransSummary.class, Map.of("terminalid", "NW100001", "location", "Pike Market Deli", "startY", "2026", "startM", "11",
						"startD", "1", "stopY", "2026", "stopM", "11", "stopD", "10"), EXTRAS + ",startY=2026,startM=11,startD=1,stopY=2026,stopM=11,stopD=10" },
				{ 24, TMSAlerts.class, "", "" },
				{ 25, PendingDisputeDetail.class, new JSONHelper().createJSONString(new HashMap<>(Map.of("terminalid", "NW100001")),
						new HashMap<>(Map.of("CaseNumber", "D-17"))), "TerminalId=NW100001" } };
		menu = mainMenu("operator", "operator1");
		for (Object[] c : cases)
			favorites(0, String.format("%02d", c[0]), c[0], c[2]);
		FavoriteShortcuts f = menuEntry(menu, 3);
		for (int i = 0; i < cases.length; i++) {
			f.getListAdapter().getView(i, null, f.getListView()).performClick();
			Intent started = shadowOf(f).getNextStartedActivity();
			assertEquals(((Class<?>) cases[i][1]).getName(), started.getComponent().getClassName());
			// The -1 limit keeps empty pieces, and the check below skips them; for "" no extra is
			// checked.
			for (String extra : ((String) cases[i][3]).split(",", -1))
				if (!extra.isEmpty())
					assertEquals(extra, extra.split("=")[0] + "=" + started.getExtras().get(extra.split("=")[0]));
		}
		// Class 25's stored data holds two JSON maps; the second, with the case number, must land
		// in the app's object holder.
		assertEquals(Map.of("CaseNumber", "D-17"), global.getObjectHolder());
		// Each click started one screen and the loop took each one, so nothing else is left
		// queued.
		assertNull(shadowOf(f).getNextStartedActivity());
	}
}
