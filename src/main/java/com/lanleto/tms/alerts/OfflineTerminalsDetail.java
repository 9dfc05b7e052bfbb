/*
 * Turns the first table of a returned data set into offline-terminal alert entries, one per row,
 * each keyed by terminal ID with text of the ID, a line-broken description and hours offline.
 */
package com.lanleto.tms.alerts;

import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.NumberFormat;
import java.util.ArrayList;

public class OfflineTerminalsDetail extends AlertsDetailWrapper {

	public OfflineTerminalsDetail() {
		super("GetOfflineTerminalsPaged", R.layout.offline_terminals, R.layout.offline_terminals_row);
		favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_OFFLINE_TERMINALS;
	}

	@Override
	protected ArrayList<TMSAlertListData> buildArrayList(DataSet ds) {
		ArrayList<TMSAlertListData> list = new ArrayList<TMSAlertListData>();

		if (ds != null) {
			ArrayList<DataTable> tables = ds.getTables();
			if (tables.size() > 0) {
				ArrayList<DataRow> rows = tables.get(0).getRows();
				for (DataRow row : rows) {

					String terminal = row.getValue("TerminalID");
					// Breaks the description into lines after sentence ends, AM/PM times and " --
					// " separators, e.g. "Down. Last seen 3 PM today" becomes "Down.\nLast seen 3
					// PM\ntoday".
					String name = row.getValue("description").replace(". ", ".\n").replace("PM ", "PM\n").replace("AM ", "AM\n").replace(" -- ", " --\n");
					// diffHour must hold a whole number; otherwise parseInt throws out of this
					// method.
					int hours = Integer.parseInt(row.getValue("diffHour"));
					// Groups digits by the default locale, so 1234 shows as 1,234 in a US locale.
					String hoursToDisplay = NumberFormat.getIntegerInstance().format(hours);
					String id = row.getValue("TerminalID");
					TMSAlertListData alert = new TMSAlertListData(id, terminal + "\n" + name + "\n\nHours Offline:\t\t" + hoursToDisplay);
					list.add(alert);
				}
			}
		}
		return list;
	}
}
