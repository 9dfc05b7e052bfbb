/*
 * Turns the first table of a paged incomplete-terminals result into one list item per row, holding
 * the terminal id, location name, status name and days left; the base class supplies fetching,
 * paging and click handling.
 */
package com.lanleto.tms.alerts;

import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;

public class IncompleteTerminalsDetail extends AlertsDetailWrapper {

    public IncompleteTerminalsDetail() {
        super("GetIncompleteTerminalsPaged", R.layout.incomplete_terminals, R.layout.incomplete_terminals_row);
        favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_INCOMPLETE_TERMINALS;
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
                    String status = row.getValue("StatusName");
                    // diffDay is displayed under "Days Left" as returned, without parsing or
                    // arithmetic.
                    String diffDays = row.getValue("diffDay");
                    // The terminal ID is used as the id, so the base click handler opens
                    // TerminalOverview for it.
                    String id = row.getValue("TerminalID");

                    String formattedString = tid + "\n"
                            + locName + "\n\n"
                            + "Status:\t\t" + status + "\n"
                            + "Days Left:\t" + diffDays;

                    list.add(new TMSAlertListData(id, formattedString));
                }
            }
        }
        return list;
    }
}
