/*
 * Builds the unsettled-funds alert list from the first table of a returned data set: each row
 * becomes an entry keyed by terminal ID, with location, cash and surcharge amounts formatted as
 * currency, and days unsettled.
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

public class UnsettledFundsDetail extends AlertsDetailWrapper {

	public UnsettledFundsDetail() {
		super("GetUnsettledFundsPaged", R.layout.unsettled_funds, R.layout.unsettled_funds_row);
		favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_UNSETTLED_FUNDS;
	}

	@Override
	protected ArrayList<TMSAlertListData> buildArrayList(DataSet ds) {
		ArrayList<TMSAlertListData> list = new ArrayList<TMSAlertListData>();

		// A null data set, or one with no tables, yields an empty list.
		if (ds != null) {
			ArrayList<DataTable> tables = ds.getTables();
			if (tables.size() > 0) {
				ArrayList<DataRow> rows = tables.get(0).getRows();
				for (DataRow row : rows) {

					String terminal = row.getValue("terminalID");
					String name = row.getValue("LocationName");
					
					// The currency format follows the default locale, so a cash value of "1234.5"
					// prints as $1,234.50 in a US locale; a missing or non-numeric value makes
					// parseDouble throw out of this method.
					NumberFormat curFormat = NumberFormat.getCurrencyInstance();
					String cash = curFormat.format(Double.parseDouble(row.getValue("cash")));
					String split = curFormat.format(Double.parseDouble(row.getValue("surcharge")));
					String daysUnsettled = row.getValue("daysUnsettled");
					String id = row.getValue("terminalID");

					TMSAlertListData alert = new TMSAlertListData(id, terminal 
							+ "\n" + name 
							+ "\n\nCash:\t\t\t\t\t\t\t" + cash 
							+ "\nSurcharge:\t\t\t\t" + split
							+ "\nDays Unsettled:\t" + daysUnsettled);
					list.add(alert);
				}
			}
		}
		return list;
	}

}
