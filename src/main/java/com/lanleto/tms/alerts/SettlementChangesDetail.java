/*
 * Builds the settlement-changes alert list from the first table of a returned data set, one entry
 * per row keyed by terminal ID, showing location, cash settlement and surcharge split change
 * values and the last update string as returned.
 */
package com.lanleto.tms.alerts;

import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;

public class SettlementChangesDetail extends AlertsDetailWrapper {

	public SettlementChangesDetail() {
		super("GetSettlementChangesPaged", R.layout.settlement_changes, R.layout.settlement_changes_row);
		favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_SETTLEMENT_CHANGES;
	}

	@Override
	protected ArrayList<TMSAlertListData> buildArrayList(DataSet ds) {
		ArrayList<TMSAlertListData> list = new ArrayList<TMSAlertListData>();

		// A null data set, or one with no tables, yields an empty list rather than an error.
		if (ds != null) {
			ArrayList<DataTable> tables = ds.getTables();
			if (tables.size() > 0) {
				ArrayList<DataRow> rows = tables.get(0).getRows();
				for (DataRow row : rows) {

					String terminal = row.getValue("TerminalID");
					String name = row.getValue("LocationName");
					String cash = row.getValue("CashSettlementChanges");
					String split = row.getValue("SurchargeSplitChanges");
					String lastUpdate = row.getValue("latestUpdateString");
					String id = row.getValue("TerminalID");

					// Tab runs pad the labels so the values roughly line up; the field values are
					// inserted unformatted.
					TMSAlertListData alert = new TMSAlertListData(id, terminal 
							+ "\n" + name 
							+ "\n\nCash Settlement Changes:\t\t" + cash 
							+ "\nSurcharge Split Changes:\t\t\t" + split 
							+ "\nLast Update:\t\t\t\t\t\t\t" + lastUpdate);
					list.add(alert);
				}
			}
		}
		return list;
	}
}
