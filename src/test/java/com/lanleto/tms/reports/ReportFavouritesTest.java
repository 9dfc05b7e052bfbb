package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.DialogInterface;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.FavoriteShortcuts;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportFavouritesTest extends AppTestBase {

	@Test
	public void eachReportSavesItsFavourite() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		for (int entry : new int[] { 11, 12, 13, 14 }) {
			ListActivity report = menuEntry(menu, entry);
			if (entry != 11)
				search(report, entry == 12 ? "northwind" : "pike");
			waitFor(() -> report.getListAdapter() != null);
			shadowOf(report).clickMenuItem(R.id.menu_favorite);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Favorite saved!", ShadowToast.getTextOfLatestToast());
		}
		FavoriteShortcuts favorites = menuEntry(menu, 3);
		List<String> saved = new ArrayList<>();
		for (int i = 0; i < favorites.getListAdapter().getCount(); i++)
			saved.add(favorites.getListAdapter().getItem(i).toString());
		assertEquals(List.of("Northwind Downtown Settlement", "Pike Market Deli - NW100001", "Pike Market Deli - NW100001 for December 10, 2026",
				"Terminal Status Report"), saved);
	}
}
