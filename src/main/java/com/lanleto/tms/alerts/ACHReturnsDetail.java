/*
 * Turns the first table of a paged ACH-returns result into list items, one per row, each holding
 * an id and a multi-line text block: business, account, routing number, masked account number,
 * return date, reason and a currency-formatted total. The constructor gives the base class its web
 * method name, screen layout and row layout, and sets the favorites category. The base class does
 * all fetching and paging and calls buildArrayList for the first page and for each appended page.
 */
package com.lanleto.tms.alerts;

import android.view.View;
import android.widget.ListView;

import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.NumberFormat;
import java.util.ArrayList;

public class ACHReturnsDetail extends AlertsDetailWrapper {
    public ACHReturnsDetail() {
        super("GetACHReturnsPaged", R.layout.ach_returns, R.layout.ach_returns_row);
        favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_ACH_RETURNS;
    }

    @Override
    protected ArrayList<TMSAlertListData> buildArrayList(DataSet ds) {
        ArrayList<TMSAlertListData> list = new ArrayList<TMSAlertListData>();
        if (ds != null) {
            ArrayList<DataTable> tables = ds.getTables();
            if (tables.size() > 0) {
                DataTable achTbl = tables.get(0);
                for (DataRow row : achTbl.getRows()) {
                    String businessName = row.getValue("BusinessName");
                    String accountName = row.getValue("AccountName");
                    String aba = row.getValue("ABA");
                    String accountNumber = row.getValue("MaskedAccountNumber");
                    String date = row.getValue("returnDateString");
                    String reason = row.getValue("reason");
                    // A missing or non-numeric amount makes parseDouble throw, and the exception
                    // leaves buildArrayList.
                    double amount = Double.parseDouble(row.getValue("amount"));
                    // Formats with the default locale's currency, so 12.5 shows as "$12.50" under
                    // a US locale.
                    String returnTotal = NumberFormat.getCurrencyInstance().format(amount);
                    // The business name is the item id; it is never used to open a screen, because
                    // the click handler below is empty.
                    String id = row.getValue("BusinessName");

                    String formattedString = businessName + "\n"
                            + accountName + "\n\n"
                            + "Routing #:\t\t" + aba + "\n"
                            + "Account #:\t\t" + accountNumber + "\n"
                            + "Return Date:\t" + date
                            + "\nReason:\t\t\t" + reason
                            + "\nTotal Return:\t" + returnTotal;

                    list.add(new TMSAlertListData(id, formattedString));
                }
            }
        }
        return list;
    }

    /**
     * This empty override replaces the base handler, so tapping an ACH return opens nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
