/*
 * Turns the first table of a paged inactive-terminals result into one list item per row, holding
 * the terminal id, location name and hours inactive; the base class handles fetching, paging and
 * clicks.
 */
package com.lanleto.tms.alerts;

import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.util.ArrayList;

public class InactiveTerminalsDetail extends AlertsDetailWrapper {

    public InactiveTerminalsDetail() {
        super("GetInactiveTerminalsPaged", R.layout.inactive_terminals, R.layout.inactive_terminals_row);
        favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_INACTIVE_TERMINALS;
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
                    // The hours value is shown as returned, with no numeric parsing, so any text
                    // appears unchanged.
                    String inactive = row.getValue("hourInactive");
                    // The terminal ID is used as the id, so tapping a row opens TerminalOverview
                    // for that terminal.
                    String id = row.getValue("TerminalID");

                    String formattedString = tid + "\n"
                            + locName + "\n\n"
                            + "Hours Inactive:\t\t" + inactive;

                    list.add(new TMSAlertListData(id, formattedString));
                }
            }
        }
        return list;
    }
}
