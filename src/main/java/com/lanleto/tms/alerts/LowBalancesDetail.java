/*
 * Turns the first table of a paged low-balance result into one list item per row, holding the
 * terminal id, location name and the CashAdj value formatted as currency; the base class handles
 * fetching, paging and opening a terminal when a row is tapped.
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

public class LowBalancesDetail extends AlertsDetailWrapper {
    public LowBalancesDetail() {
        super("GetLowBalanceAlertsPaged", R.layout.low_balances, R.layout.low_balances_row);
        favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_LOW_CASH_BALANCE;
    }

    @Override
    protected ArrayList<TMSAlertListData> buildArrayList(DataSet ds) {
        ArrayList<TMSAlertListData> list = new ArrayList<TMSAlertListData>();
        // A null set or one with no tables yields an empty list, which the base adapter treats as
        // the last page.
        if (ds != null) {
            ArrayList<DataTable> tables = ds.getTables();
            if (tables.size() > 0) {
                DataTable table = tables.get(0);
                for (DataRow row : table.getRows()) {
                    String tid = row.getValue("TerminalID");
                    String locName = row.getValue("LocationName");
                    String amount = row.getValue("CashAdj");
                    // A missing or non-numeric CashAdj makes parseDouble throw, and the exception
                    // leaves buildArrayList.
                    double balance = Double.parseDouble(amount);
                    // Uses the default locale's currency, so 1234.5 shows as "$1,234.50" under a
                    // US locale; the amount appears on its own line with no label.
                    String balanceAmount = NumberFormat.getCurrencyInstance().format(balance);
                    String id = row.getValue("TerminalID");

                    String formattedString = tid + "\n"
                            + locName + "\n"
                            + balanceAmount;

                    list.add(new TMSAlertListData(id, formattedString));
                }
            }
        }
        return list;
    }
}
