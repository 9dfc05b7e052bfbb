/*
 * Robolectric tests of the alerts grid screen, opened as main menu entry 2. The grid helper waits
 * for the adapter and for every TMSAlertEntry to finish loading. The buttons helper then reads
 * each button's name and count, appending "(off)" for disabled ones. The tests compare the button
 * sets of an operator and a viewer, check that a button starts its detail list and that the
 * favourite item saves that list, and check that the grid loads again after being rotated or left
 * while loading.
 */
package com.lanleto.tms.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TMSAlertsTest extends AppTestBase {

	private ListAdapter grid(TMSAlerts a) {
		// A one-element array lets the waitFor lambda store the adapter it finds, since a lambda
		// cannot assign a captured local variable.
		ListAdapter[] g = new ListAdapter[1];
		waitFor(() -> (g[0] = ((GridView) a.findViewById(R.id.alerts_grid)).getAdapter()) != null);
		for (int i = 0; i < g[0].getCount(); i++) {
			TMSAlertEntry e = (TMSAlertEntry) g[0].getItem(i);
			waitFor(() -> !e.loading);
		}
		return g[0];
	}

	/** Each alert kind's button: name, count and whether it can be chosen. */
	private List<String> buttons(TMSAlerts a) {
		ListAdapter g = grid(a);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < g.getCount(); i++) {
			View v = g.getView(i, null, null);
			l.add(((TextView) v.findViewById(R.id.alert_text)).getText() + " " + ((TextView) v.findViewById(R.id.alert_count)).getText()
					+ (v.isEnabled() ? "" : " (off)"));
		}
		return l;
	}

	@Test
	public void showsTheUsersAlertKindsWithTheirCountsAndOpensTheChosenList() throws Exception {
		TMSAlerts a = menuEntry(mainMenu("operator", "operator1"), 2);
		assertEquals(List.of("Offline Terminals 1", "Unsettled Funds 2", "Inactive Terminals 2", "Low Cash 2", "Pending Disputes 2",
				"Settlement Changes 2", "Incomplete Terminals 1", "Expiring Contracts 2", "ACH Returns 2"), buttons(a));
		// Low Cash sits at position 3 in the expected list, so clicking view 3 must start
		// LowBalancesDetail.
		grid(a).getView(3, null, null).performClick();
		assertEquals(LowBalancesDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		TMSAlerts b = menuEntry(mainMenu("viewer", "viewer1"), 2);
		// The viewer gets fewer kinds, and a kind with a count of zero shows as a disabled button.
		assertEquals(List.of("Offline Terminals 1", "Low Cash 0 (off)", "Pending Disputes 1"), buttons(b));
	}

	@Test
	public void theFavouriteMenuItemSavesTheList() throws Exception {
		menu = mainMenu("operator", "operator1");
		saveFavourite(start(LowBalancesDetail.class, new Intent(global, LowBalancesDetail.class)));
		assertEquals(List.of("Low Cash Balance"), favourites(menu));
	}

	@Test
	public void rotatedOrLeftWhileLoadingLoadsAnew() throws Exception {
		MainMenu m = mainMenu("operator", "operator1");
		click(m, 2);
		TMSAlerts a = whileLoading(() -> nextController(m), true, true, b -> ((GridView) b.findViewById(R.id.alerts_grid)).getAdapter() != null);
		assertEquals("Offline Terminals 1", buttons(a).get(0));
	}
}
