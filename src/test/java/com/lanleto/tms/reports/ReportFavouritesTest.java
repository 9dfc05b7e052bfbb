/*
 * Logs in as the operator, opens menu entries 11 to 14 and saves each report as a favourite.
 * Entries 12 to 14 need a terminal searched for first. The summary also needs a period picked. The
 * favourites come back in sorted title order, not the order they were saved.
 */
package com.lanleto.tms.reports;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;

import com.lanleto.tms.AppTestBase;
import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;

import java.util.List;

import org.junit.Test;

public class ReportFavouritesTest extends AppTestBase {

	@Test
	public void eachReportSavesItsFavourite() throws Exception {
		MainMenu menu = mainMenu("operator", "operator1");
		for (int entry : new int[] { 11, 12, 13, 14 }) {
			ListActivity report = menuEntry(menu, entry);
			// Entry 11 is the terminal status report, which lists without a search.
			if (entry != 11)
				search(report, entry == 12 ? "northwind" : "pike");
			waitFor(() -> report.getListAdapter() != null);
			if (entry == 13) // the summary's period, a day of the seed, from its date pickers
				for (int field : new int[] { R.id.start_date, R.id.stop_date })
					pickDate(report.findViewById(field), 2026, 11, 10);
			saveFavourite(report);
		}
		assertEquals(List.of("Northwind Downtown Settlement", "Pike Market Deli - NW100001", "Pike Market Deli - NW100001 for December 10, 2026",
				"Terminal Status Report"), favourites(menu));
	}
}
