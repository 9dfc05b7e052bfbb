/*
 * Turns the first table of a paged expiring-contracts result into one list item per row, holding
 * the terminal id, location name and termination date; the base class fetches pages and calls
 * buildArrayList for each.
 */
package com.lanleto.tms.alerts;

import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;

public class ExpiringContractsDetail extends AlertsDetailWrapper {
    public ExpiringContractsDetail() {
        super("GetExpiringContractsPaged", R.layout.expiring_contracts, R.layout.expiring_contracts_row);
        favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_EXPIRING_CONTRACTS;
    }

    @Override
    protected ArrayList<TMSAlertListData> buildArrayList(DataSet ds) {
        ArrayList<TMSAlertListData> list = new ArrayList<TMSAlertListData>();
        // A null set or one with no tables yields an empty list, which the base adapter treats as
        // a short page and stops appending.
        if (ds != null) {
            ArrayList<DataTable> tables = ds.getTables();
            if (tables.size() > 0) {
                DataTable table = tables.get(0);
                for (DataRow row : table.getRows()) {
                    String tid = row.getValue("TerminalID");
                    String locName = row.getValue("LocationName");
                    // The date string is shown exactly as the server sends it, without parsing.
                    String date = row.getValue("terminationDateString");
                    // Used as the id, the terminal ID is what the base click handler passes to
                    // TerminalOverview as TerminalId.
                    String id = row.getValue("TerminalID");

                    String formattedString = tid + "\n"
                            + locName + "\n\n"
                            + "Termination:\t\t" + date;

                    list.add(new TMSAlertListData(id, formattedString));
                }
            }
        }
        return list;
    }
}
