/*
 * Lists pending disputes. The base class fetches pages with "GetPendingDisputesPaged" and uses the
 * given list and row layouts, while buildArrayList turns each row of the first returned table into
 * a list item. Each item uses the terminal id as its id, carries a multi-line summary text and
 * keeps its source row.
 */
package com.lanleto.tms.alerts.disputes;

import com.lanleto.tms.R;
import com.lanleto.tms.alerts.AlertsDetailWrapper;
import com.lanleto.tms.common.TMSAlertListData;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PendingDisputesList extends AlertsDetailWrapper {

    public PendingDisputesList() {
        super("GetPendingDisputesPaged", R.layout.pending_disputes,
                R.layout.pending_disputes_row);
        // Marks favorites saved from this list as pending-dispute alerts.
        favoritesClassId = TMSFavoritesManager.FAVORITE_ALERT_PENDING_DISPUTES;
    }
    
    @Override
    protected ArrayList<TMSAlertListData> buildArrayList(DataSet rawData) {

        ArrayList<TMSAlertListData> tmsList = new ArrayList<>();

        // A null result or a result with no tables both give an empty list rather than an error.
        if (rawData == null)
            return tmsList;

        ArrayList<DataTable> tables = rawData.getTables();

        if (tables.size() <= 0)
            return tmsList;

        // Only the first table is read; any further tables are ignored.
        ArrayList<DataRow> rows = tables.get(0).getRows();
    
        String textView1;
        String textView2;
        String textView2Left;
        String textView2Right;
        String id;
        DataRow row;
        for (int i = 0; i < rows.size(); i++) {
            row = rows.get(i);

            textView1 = row.getValue("termID");
            // The terminal id serves as both the item id and the first text line.
            id = textView1;
            textView2Left = row.getValue("LocationName");
            textView2Right = row.getValue("tranDtTimString");
            // Tabs line up the labels, for example "Tran Date/Time:" followed by the date string
            // and then "Seq #:" on the next line.
            textView2 = "Tran Date/Time:\t\t\t" + textView2Right;
            textView2 += "\nSeq #:\t\t\t\t\t\t\t"
                    + row.getValue("sequenceNumber");
            textView2 += "\nCard #:\t\t\t\t\t\t"
                    + row.getValue("PAN").trim();

            textView2 += "\nDisputed Amt:\t\t\t\t"
                    + NumberFormat.getCurrencyInstance().format(
                    Double.parseDouble(row.getValue("amountVarience")));

            textView2 += "\nLast day to\nRepresent:\t\t\t\t\t"
                    + row.getValue("lastDayToRepresentString");

            // The text is the terminal id, the location, a blank line and then the details block;
            // the raw row is kept on the item.
            tmsList.add(new TMSAlertListData(id, textView1 + "\n"
                    + textView2Left + "\n\n" + textView2, row));
        }
        return tmsList;
    }

}
