/*
 * Shows the user's saved favorite shortcuts as a list and opens the screen that a chosen favorite
 * points to. onCreate restores the last sort order from the default shared preferences. onResume
 * calls loadFavorites, which reads the sorted rows into TMSFavoritesEntry objects, binds them
 * through FavsListAdapter and marks the active column header with an arrow. A tap goes through
 * processClickRequest, which switches on the entry's class id, builds an Intent from values parsed
 * out of the entry's classData and then finishes this activity. A long press offers open, rename,
 * delete and delete all, and each of these reloads the list afterwards. Tapping a header toggles
 * the sort order and saves it.
 */
package com.lanleto.tms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.alerts.ACHReturnsDetail;
import com.lanleto.tms.alerts.ExpiringContractsDetail;
import com.lanleto.tms.alerts.InactiveTerminalsDetail;
import com.lanleto.tms.alerts.IncompleteTerminalsDetail;
import com.lanleto.tms.alerts.LowBalancesDetail;
import com.lanleto.tms.alerts.OfflineTerminalsDetail;
import com.lanleto.tms.alerts.SettlementChangesDetail;
import com.lanleto.tms.alerts.TMSAlerts;
import com.lanleto.tms.alerts.UnsettledFundsDetail;
import com.lanleto.tms.alerts.disputes.PendingDisputeDetail;
import com.lanleto.tms.alerts.disputes.PendingDisputesList;
import com.lanleto.tms.common.TMSFavoritesEntry;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.TMSListActivity;
import com.lanleto.tms.data.TMSDBHelper;
import com.lanleto.tms.data.TMSDBHelper.SortOrder;
import com.lanleto.tms.reports.ACHSummary;
import com.lanleto.tms.reports.TerminalStatus;
import com.lanleto.tms.reports.TransSummary;
import com.lanleto.tms.terminals.TerminalCashManagement;
import com.lanleto.tms.terminals.TerminalConfigurationDetails;
import com.lanleto.tms.terminals.TerminalContacts;
import com.lanleto.tms.terminals.TerminalDisputes;
import com.lanleto.tms.terminals.TerminalGeneralInfo;
import com.lanleto.tms.terminals.TerminalMasterKeys;
import com.lanleto.tms.terminals.TerminalNotes;
import com.lanleto.tms.terminals.TerminalOverview;
import com.lanleto.tms.terminals.TerminalSettlementDetails;
import com.lanleto.tms.terminals.TerminalTransactions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * List screen for favorites. onClick handles taps on the two column titles, and row taps and long
 * presses are wired up in FavsListAdapter.
 */
public class FavoriteShortcuts extends TMSListActivity implements View.OnClickListener {

    /**
     * Static helper taken from favManager the first time the activity is created, so later
     * instances reuse it. It is opened before each query or change and closed at the end of
     * loadFavorites.
     */
    private static TMSDBHelper dbHelper;
    /**
     * Static manager created once, with the first instance of this activity as its Context. It
     * supplies class display names, parses classData values and checks whether an entry exists.
     */
    private static TMSFavoritesManager favManager;

    /**
     * Static current order. It defaults to Description_Asc, is replaced from preferences in
     * onCreate and is toggled in onClick. loadFavorites, buildArrayList and setArrows all read it.
     */
    private static TMSDBHelper.SortOrder sortOrder = SortOrder.Description_Asc;

    /**
     * Entry the submenu and the rename and delete dialogs act on. The dialog callbacks read this
     * field rather than their method parameter, so it must be set before a dialog is shown.
     */
    private TMSFavoritesEntry workingEntry;

    private SharedPreferences prefs;

    /**
     * Adapter rebuilt from a fresh query on every loadFavorites call.
     */
    private ListAdapter adapterFavorites;

    /**
     * Application object. It records the current class and carries a data row to
     * PendingDisputeDetail through its object holder.
     */
    private Global global;

    // ===========================================================
    // Super Methods
    // ===========================================================

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        global = (Global) this.getApplication();

        // Only the first creation builds the manager and takes its DB helper, so both statics
        // always come from the same manager instance.
        if (favManager == null)
        {
            favManager = new TMSFavoritesManager(this);
            dbHelper = favManager.getDB();
        }

        // Stores what Global.setCurrentClass returns in the inherited currentClass field.
        currentClass = global.setCurrentClass( FavoriteShortcuts.class );

        setContentView(R.layout.favorites_list);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        // The preference holds an enum ordinal. If nothing is stored, the default is
        // Description_Asc's ordinal, so the first run sorts by description ascending.
        int sortOrderInt = prefs.getInt("fav_sort_order", SortOrder.Description_Asc.ordinal());
        sortOrder = sortOrderConvert(sortOrderInt);

    }

    /**
     * Maps a stored ordinal back to its SortOrder by indexing the enum's constants array. For
     * example, the value written by onClick for ClassId_Desc returns ClassId_Desc. A value outside
     * 0 to count minus one throws ArrayIndexOutOfBoundsException. Reordering the enum's constants
     * changes which order a saved value selects.
     */
    public static SortOrder sortOrderConvert(int value)
    {
        return SortOrder.class.getEnumConstants()[value];
    }


    /**
     * Load favorites from DB
     */
    @Override
    protected void onResume()
    {

        // Reloads every time the activity comes to the front, so renames and deletes show up
        // without a restart.
        loadFavorites();

        super.onResume();
    }


    // ===========================================================
    // Private methods
    // ===========================================================

    private void loadFavorites()
    {
        // Managed dialog id 1000 is shown while the query runs. It is taken down with removeDialog
        // at the end, so a later showDialog builds it again instead of reusing it.
        showDialog( 1000 );

        // The database must be open before getFavoritesSorted runs, and it stays open until
        // buildArrayList has read and closed the cursor. Closing it earlier would leave the cursor
        // reading from a closed database.
        dbHelper.openDataBase();


        // The query sorts by sortOrder. For the two ClassId orders, buildArrayList sorts the list
        // again by class display name in memory.
        adapterFavorites = new FavsListAdapter( this, R.layout.favorites_list_item_2, android.R.id.text1,
                                                buildArrayList( dbHelper.getFavoritesSorted( sortOrder ) ) );


        // Also closes a database that the dialog callbacks opened just before calling this method.
        dbHelper.close();

        setListAdapter(adapterFavorites);

        removeDialog( 1000 );

        // Called after the adapter is set, so the header arrows always match the order just used.
        setArrows();
    }

    /**
     * Puts an up or down arrow to the left of the active column title and clears the other title.
     * For example, ClassId_Desc gives the class title black_down and the description title no
     * drawable. An unlisted order leaves both titles unchanged.
     */
    private void setArrows()
    {
        TextView tvDescription = (TextView) findViewById(R.id.description_title);
        TextView tvClassName = (TextView) findViewById(R.id.classname_title);

        switch (sortOrder)
        {
            case Description_Asc:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_up, 0, 0, 0);
                tvClassName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case Description_Desc:
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_down, 0, 0, 0);
                tvClassName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case ClassId_Asc:
                tvClassName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_up, 0, 0, 0);
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            case ClassId_Desc:
                tvClassName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_down, 0, 0, 0);
                tvDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            default:
                break;
        }

        // Requests a redraw of both titles so the drawable change shows at once.
        tvDescription.invalidate();
        tvClassName.invalidate();
    }

    /**
     * Turns each cursor row into an entry by column position: int 0, string 1, int 2 and string 3,
     * passed in that order to the TMSFavoritesEntry constructor. The query's column order must
     * match. A null or empty cursor yields an empty list. A row that throws is printed, skipped,
     * and the loop goes on to the next row.
     */
    private ArrayList<TMSFavoritesEntry> buildArrayList(Cursor cursor)
    {
        ArrayList<TMSFavoritesEntry> list = new ArrayList<TMSFavoritesEntry>();

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    try
                    {
                        list.add(new TMSFavoritesEntry( cursor.getInt( 0 ), cursor.getString( 1 ),
                                                        cursor.getInt( 2 ), cursor.getString( 3 ) ));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }

        }
        // For class orders the list is re-sorted by class display name, ignoring case.
        // Collections.sort is stable, so entries with equal names keep the database order.
        // Ascending puts "alerts" before "Notes".
        if (sortOrder == SortOrder.ClassId_Asc)
        {
            Collections.sort(list, new Comparator<TMSFavoritesEntry>() {
                public int compare(TMSFavoritesEntry entry1, TMSFavoritesEntry entry2)
                {
                    return favManager.getClassName(entry1.classId).compareToIgnoreCase( favManager.getClassName(entry2.classId) );
                }
            });
        }
        else if (sortOrder == SortOrder.ClassId_Desc)
        {
            // Descending class order compares the second name with the first, which reverses the
            // ascending result without a separate reverse pass.
            Collections.sort(list, new Comparator<TMSFavoritesEntry>() {
                public int compare(TMSFavoritesEntry entry1, TMSFavoritesEntry entry2)
                {
                    // reverse order 2 strings
                    String name1 = favManager.getClassName(entry1.classId);
                    String name2 = favManager.getClassName(entry2.classId);

                    return name2.compareToIgnoreCase(name1);
                }
            });
        }

        // The cursor is closed here, after all rows are copied into the list, so the caller can
        // close the database next.
        if (cursor != null)
        {
            if (!cursor.isClosed()) cursor.close();
        }
        return list;
    }

    /**
     * Handles taps on the column titles. Tapping the active column flips its direction, and
     * tapping the other column starts it at ascending. For example, Description_Asc followed by a
     * class-title tap gives ClassId_Asc, and a second tap gives ClassId_Desc. Any other view id
     * keeps the order, but the list is still reloaded and the order saved.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.classname_title:
                switch (sortOrder)
                {
                    case ClassId_Asc:
                        sortOrder = SortOrder.ClassId_Desc;
                        break;
                    case ClassId_Desc:
                        sortOrder = SortOrder.ClassId_Asc;
                        break;
                    default:
                        sortOrder = SortOrder.ClassId_Asc;
                        break;
                }
                break;
            case R.id.description_title:
                switch (sortOrder)
                {
                    case Description_Asc:
                        sortOrder = SortOrder.Description_Desc;
                        break;
                    case Description_Desc:
                        sortOrder = SortOrder.Description_Asc;
                        break;
                    default:
                        sortOrder = SortOrder.Description_Asc;
                        break;
                }
                break;
        }

        // Load
        loadFavorites();

        // Save order in preference
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the ordinal that onCreate reads back through sortOrderConvert. commit writes
        // synchronously before returning.
        editor.putInt("fav_sort_order", sortOrder.ordinal());
        editor.commit();

    }

    /**
     * Inflates the favorites menu and returns whatever the inherited action bar helper returns, so
     * that helper decides whether the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean supRetVal = false;

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorites, menu);

        supRetVal = getActionBarHelper().onCreateOptionsMenu(menu);

        return supRetVal;
    }

    /**
     * Looks up the entry at the tapped position in the list's adapter. Rows built by
     * FavsListAdapter also set their own click listener, which calls processClickRequest directly.
     */
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id)
    {
        TMSFavoritesEntry entry = (TMSFavoritesEntry) lv.getAdapter().getItem(
                position);
        processClickRequest(entry);
    }

    /**
     * Sends each known class id to its launcher and then finishes this activity. It finishes even
     * when the launcher only showed a toast because classData was empty or failed to parse. An
     * unknown id shows the class name from favManager and keeps the list open.
     */
    private void processClickRequest(TMSFavoritesEntry favEntry)
    {
        switch (favEntry.classId)
        {
            case TMSFavoritesManager.FAVORITE_OVERVIEW:
                invokeTerminalOverview(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_TRANSACTIONS:
                invokeTerminalTransactions(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_CURRENT_KEY:
                invokeTerminalMasterKeys(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_GENERAL_INFO:
                invokeTerminalGeneralInfo(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_SETTLEMENT_DETAILS:
                invokeSettlementDetails(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_CASH_MANAGEMENT:
                invokeCashManagement(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_CONTACTS:
                invokeContacts(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_CONFIG_INFO:
                invokeTerminalConfigurationInfo(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_TERMINAL_DISPUTES:
                invokeTerminalDisputes(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_NOTES:
                invokeTerminalNotes(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_ACH_RETURNS:
                invokeAlertsACHReturns(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_EXPIRING_CONTRACTS:
                invokeAlertsExpiringContracts(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_INACTIVE_TERMINALS:
                invokeAlertsInactiveTerminals(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_INCOMPLETE_TERMINALS:
                invokeAlertsIncompleteTerminals(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_LOW_CASH_BALANCE:
                invokeAlertsLowCashBalance(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_OFFLINE_TERMINALS:
                invokeAlertsOfflineTerminals(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_PENDING_DISPUTES:
                invokeAlertsPendingDisputes(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_SETTLEMENT_CHANGES:
                invokeAlertsSettlementChanges(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERT_UNSETTLED_FUNDS:
                invokeAlertsUnsettledFunds(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_PENDING_DISPUTE_DETAILS:
                invokePendingDisputeDetail(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_REPORT_TERMINAL_STATUS:
                invokeReportTerminalStatus(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_REPORT_ACH_SUMMARY:
                invokeReportACHSummary(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_REPORT_TRANSACTION_SUMMARY:
                invokeReportTransSummary(favEntry);
                this.finish();
                break;

            case TMSFavoritesManager.FAVORITE_ALERTS:
                invokeAlerts(favEntry);
                this.finish();
                break;
            default:
                // Unknown class id: shows a short toast and does not call finish.
                Toast.makeText(this, favManager.getClassName(favEntry.classId), Toast.LENGTH_SHORT).show();
                break;

        }
    }

    /**
     * Opens the alerts screen. With FLAG_ACTIVITY_CLEAR_TOP, an existing instance in the task has
     * the activities above it cleared, rather than a second copy being stacked.
     */
    private void invokeAlerts(TMSFavoritesEntry favEntry)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, TMSAlerts.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * With no classData, this starts TransSummary with ACTION_SEARCH and no extras. Otherwise it
     * starts it with ACTION_VIEW and the terminal, location and start and stop date parts as
     * string extras. Any exception while parsing or starting is caught, and only a toast is shown.
     */
    private void invokeReportTransSummary(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            startActivity( new Intent(Intent.ACTION_SEARCH).setClass(this, TransSummary.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
        }
        else
        {
            try
            {

                // The stored keys differ from the extra keys: "terminalid" becomes "TerminalId"
                // and "location" becomes "Location". The date keys are passed under the same
                // names.
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                String startYear = favManager.getValue("startY", favEntry.classData);
                String startMonth = favManager.getValue("startM", favEntry.classData);
                String startDay = favManager.getValue("startD", favEntry.classData);

                String stopYear = favManager.getValue("stopY", favEntry.classData);
                String stopMonth = favManager.getValue("stopM", favEntry.classData);
                String stopDay = favManager.getValue("stopD", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TransSummary.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ).putExtra( "startY", startYear )
                        .putExtra( "startM", startMonth ).putExtra( "startD", startDay )
                        .putExtra( "stopY", stopYear ).putExtra( "stopM", stopMonth )
                        .putExtra( "stopD", stopDay ) );

            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Transaction Summary Report");
            }
        }
    }

    /**
     * Uses the same empty-versus-stored split as the transaction summary. The stored
     * "achAccountID" and "achAccountDescription" become the extras "AccountId" and "AccountName".
     */
    private void invokeReportACHSummary(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            startActivity( new Intent(Intent.ACTION_SEARCH).setClass(this, ACHSummary.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
        }
        else
        {
            try
            {
                String accountId = favManager.getValue("achAccountID", favEntry.classData);
                String accountDescr = favManager.getValue("achAccountDescription", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, ACHSummary.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "AccountId", accountId )
                        .putExtra( "AccountName", accountDescr ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke ACH Summary Report");
            }
        }
    }


    /**
     * Unlike the two summary reports, the no-data case uses ACTION_VIEW with no extras. Stored
     * "reportingGroupId", "partnerId" and "sortOption" become "reportingGroupPosition",
     * "partnerPosition" and "sortOrder".
     */
    private void invokeReportTerminalStatus(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {

            startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalStatus.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
        }
        else
        {

            try
            {
                String reportingGroupPosition = favManager.getValue("reportingGroupId", favEntry.classData);
                String partnerPosition = favManager.getValue("partnerId", favEntry.classData);
                // This local name hides the static sortOrder field inside this method. It holds
                // the stored string, not the list's order.
                String sortOrder = favManager.getValue("sortOption", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalStatus.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "sortOrder", sortOrder )
                        .putExtra( "reportingGroupPosition", reportingGroupPosition )
                        .putExtra( "partnerPosition", partnerPosition ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Status Report");
            }
        }
    }

    /**
     * Terminal screens need classData. When it is empty, the user sees a toast and nothing starts,
     * but processClickRequest still finishes this activity.
     */
    private void invokeTerminalNotes(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Notes. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                // Terminal id and location are passed as "TerminalId" and "Location". The same
                // pattern is used for the config, contacts, cash, settlement, disputes, keys and
                // transactions screens.
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalNotes.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Notes");
            }

        }
    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalConfigurationDetails.
     */
    private void invokeTerminalConfigurationInfo(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Config Info. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalConfigurationDetails.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Config Info");
            }
        }
    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalContacts.
     */
    private void invokeContacts(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Contacts. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalContacts.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Contacts");
            }
        }
    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalCashManagement.
     */
    private void invokeCashManagement(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Cash Management view. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalCashManagement.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Cash Management");
            }
        }
    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalSettlementDetails.
     */
    private void invokeSettlementDetails(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Settlement Details. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalSettlementDetails.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Settlement Details");
            }
        }
    }

    /**
     * Alert detail screens open with ACTION_VIEW and CLEAR_TOP and carry no extras. The entry's
     * classData plays no part in them.
     */
    private void invokeAlertsUnsettledFunds(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, UnsettledFundsDetail.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the settlement changes alert screen with no extras.
     */
    private void invokeAlertsSettlementChanges(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, SettlementChangesDetail.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the pending disputes list, as opposed to invokePendingDisputeDetail, which opens a
     * single stored dispute.
     */
    private void invokeAlertsPendingDisputes(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, PendingDisputesList.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the offline terminals alert screen with no extras.
     */
    private void invokeAlertsOfflineTerminals(TMSFavoritesEntry favEntry)
    {
        startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, OfflineTerminalsDetail.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the low balances alert screen with no extras.
     */
    private void invokeAlertsLowCashBalance(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, LowBalancesDetail.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the incomplete terminals alert screen with no extras.
     */
    private void invokeAlertsIncompleteTerminals(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, IncompleteTerminalsDetail.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the inactive terminals alert screen with no extras.
     */
    private void invokeAlertsInactiveTerminals(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, InactiveTerminalsDetail.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the expiring contracts alert screen with no extras.
     */
    private void invokeAlertsExpiringContracts(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, ExpiringContractsDetail.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Opens the ACH returns alert screen with no extras.
     */
    private void invokeAlertsACHReturns(TMSFavoritesEntry favEntry)
    {
        startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, ACHReturnsDetail.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalDisputes.
     */
    private void invokeTerminalDisputes(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Disputes. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                startActivity( new Intent(Intent.ACTION_VIEW).setClass(this, TerminalDisputes.class).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra( "TerminalId", terminalid )
                        .putExtra( "Location", location ) );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke Terminal Disputes");
            }
        }
    }

    /**
     * Restores one pending dispute from the row data stored in classData. Only the terminal id
     * goes in the Intent. The full row is handed over through Global's object holder, and it is
     * set before startActivity so it is in place when the target starts.
     */
    private void invokePendingDisputeDetail(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load Terminal Pending Disputes. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);

                HashMap<String, String> row = favManager.getDataRowFromEnvelope(favEntry.classData);

                // A null or empty row returns before anything is stored or started. The caller
                // still finishes this activity.
                if ((row == null) || (row.size() == 0))
                {
                    showToast("No pending data available to display. Favorite entry seems to be invalid or corrupted.");
                    return;
                }

                global.setObjectHolder(row);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass( this, PendingDisputeDetail.class ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ).putExtra(
                        "TerminalId", terminalid );

                startActivity(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke activity");
            }
        }
    }

    /**
     * Shared helper for the short messages shown by the launchers and dialogs.
     */
    private void showToast(final String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the terminal id and a boolean parsed from the stored "newTerminal" value.
     */
    private void invokeTerminalGeneralInfo(TMSFavoritesEntry favEntry)
    {


        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available to load General Information. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String newTerminal = favManager.getValue("newTerminal", favEntry.classData);

                // parseBoolean yields true only for "true", ignoring case. Null or any other text
                // gives false.
                boolean isNewTerminal = Boolean.parseBoolean(newTerminal);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(this, TerminalGeneralInfo.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "TerminalId", terminalid).putExtra(" NewTerminal", isNewTerminal);


                startActivity(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke activity");
            }
        }


    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalMasterKeys.
     */
    private void invokeTerminalMasterKeys(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available for Current Key Information. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(this, TerminalMasterKeys.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "TerminalId", terminalid).putExtra("Location", location);


                startActivity(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke activity");
            }
        }
    }

    /**
     * The overview needs only the terminal id. No location is read or passed.
     */
    private void invokeTerminalOverview(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available for Terminal Overview. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {
                String terminalid = favManager.getValue("terminalid", favEntry.classData);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(this, TerminalOverview.class).putExtra("TerminalId", terminalid)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke activity");
            }
        }
    }

    /**
     * Same contract as invokeTerminalNotes, targeting TerminalTransactions.
     */
    private void invokeTerminalTransactions(TMSFavoritesEntry favEntry)
    {
        if (TextUtils.isEmpty(favEntry.classData))
        {
            showToast("No data available for Terminal Transactions. Favorite entry seems to be invalid.");
        }
        else
        {
            try
            {

                String terminalid = favManager.getValue("terminalid", favEntry.classData);
                String location = favManager.getValue("location", favEntry.classData);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setClass(this, TerminalTransactions.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "TerminalId", terminalid).putExtra("Location", location);

                startActivity(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                showToast("Can not invoke activity");
            }
        }
    }

    /**
     * Reached from a long press on a row. The chosen index maps to open, rename, delete and delete
     * all, in that order, so the favorites_submenu array must list its items in the same order.
     * Any other index does nothing.
     */
    private void processSubMenu(final TMSFavoritesEntry favEntry)
    {
        // Stored in the field because the dialog's listener reads workingEntry when the user picks
        // an item.
        this.workingEntry = favEntry;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setItems(R.array.favorites_submenu,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case 0:
                                processClickRequest(workingEntry);
                                break;
                            case 1:
                                updateFavorite(workingEntry);
                                break;
                            case 2:
                                deleteFavorite(workingEntry);
                                break;
                            case 3:
                                deleteAllFavorites();
                                break;

                        }

                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * Shows the class name and an editable description for the entry. If the entry is no longer in
     * the database, only a toast appears and no dialog is shown. On save, a non-empty description
     * is written by id, a result toast is shown and the list is reloaded.
     */
    public void updateFavorite(TMSFavoritesEntry favEntry)
    {
        workingEntry = favEntry;

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.favorites_dialog_entry_update, null);

        String className = favManager.getClassName(favEntry.classId);
        EditText tvClass = (EditText) dialogView.findViewById(R.id.favorites_update_classname);
        tvClass.setText(className);

        final EditText tvDescription = (EditText) dialogView.findViewById(R.id.favorites_update_description);
        tvDescription.setText(favEntry.description);

        // The check runs after the views are filled in but before the dialog is built, so a
        // missing entry never reaches the save callback.
        if (!favManager.existsFavorite(favEntry.id))
        {
            showToast("Favorite entry can not be located in the database.");
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setIcon(R.drawable.favorites_icon).setTitle(
                R.string.menu_favorites).setView(dialogView).setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        String newDescription = tvDescription.getText().toString();

                        // An empty description shows the favorite_empty message and writes
                        // nothing. The dialog still closes, because AlertDialog buttons dismiss it
                        // by default.
                        if (TextUtils.isEmpty(newDescription))
                        {
                            Toast.makeText(FavoriteShortcuts.this, getResources().getString(R.string.favorite_empty),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Opened here for the update. loadFavorites then opens the database again
                        // for its query and closes it.
                        dbHelper.openDataBase();
                        if (!dbHelper.updateFavorite(workingEntry.id, newDescription))
                        {
                            showToast("Error when trying to update the favorite entry");
                        }
                        else
                        {
                            showToast("Favorite entry updated!");
                        }

                        loadFavorites();

                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * Reuses the update layout with the description field disabled, as a confirmation view. It
     * deletes by id only if the entry still exists when the dialog is built.
     */
    public void deleteFavorite(TMSFavoritesEntry favEntry)
    {
        workingEntry = favEntry;

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.favorites_dialog_entry_update, null);

        String className = favManager.getClassName(favEntry.classId);
        EditText tvClass = (EditText) dialogView.findViewById(R.id.favorites_update_classname);
        tvClass.setText(className);

        EditText tvDescription = (EditText) dialogView.findViewById(R.id.favorites_update_description);
        tvDescription.setText(favEntry.description);
        tvDescription.setEnabled(false);

        if (!favManager.existsFavorite(favEntry.id))
        {
            showToast("Favorite entry can not be located in the database.");
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setIcon(R.drawable.favorites_icon).setTitle(
                R.string.menu_favorites).setView(dialogView).setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        // Opens the database for the delete. The reload that follows queries and
                        // then closes it.
                        dbHelper.openDataBase();
                        if (!dbHelper.deleteFavorite(workingEntry.id))
                        {
                            showToast("Error when trying to delete the favorite entry.");
                        }
                        else
                        {
                            showToast("Favorite entry deleted!");
                        }

                        loadFavorites();

                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * Asks for confirmation with a fixed message. On Delete, it removes every favorite, shows a
     * result toast and reloads, which leaves the list empty if the delete succeeded.
     */
    public void deleteAllFavorites()
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setIcon(R.drawable.favorites_icon).setTitle(
                R.string.menu_favorites).setMessage(R.string.favorite_delete_all).setPositiveButton(
                R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                        // Same open-then-reload sequence as the single delete, so the database
                        // ends up closed by loadFavorites.
                        dbHelper.openDataBase();
                        if (!dbHelper.deleteAllFavorite())
                        {
                            showToast("Error when trying to delete all the favorites");
                        }
                        else
                        {
                            showToast("All favorite deleted!");
                        }

                        loadFavorites();

                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    // ===========================================================
    // Inner Classes
    // ===========================================================

    private class FavsListAdapter extends ArrayAdapter<TMSFavoritesEntry> {

        /**
         * Created once per adapter and reused for every new row.
         */
        private LayoutInflater mInflater;


        /**
         * The layout and text view ids go to ArrayAdapter, but getView inflates its own rows, so
         * the resource passed here is not what draws them.
         */
        public FavsListAdapter(Context context, int resource, int textViewResourceId,
                                 List<TMSFavoritesEntry> objects)
        {
            super(context, resource, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Entry for this position, bound freshly on each call whether the row is new or
            // recycled.
            TMSFavoritesEntry entry = getItem(position);

            // -----------------------------------------------------
            ViewHolder holder;
            View listRow;

            // -----------------------------------------------------
            if (convertView == null)
            {
                // New row: inflate it, cache its two text views in a holder, and attach both
                // listeners once.
                holder = new ViewHolder();

                listRow = mInflater.inflate(R.layout.favorites_list_item_2, null);
                holder.text1 = (TextView) listRow.findViewById(android.R.id.text1);
                holder.text2 = (TextView) listRow.findViewById(android.R.id.text2);

                // A long press opens the submenu for the entry currently tagged on the row's first
                // text view, not the entry the row was created for.
                listRow.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v)
                    {
                        TextView t = (TextView) v.findViewById(android.R.id.text1);
                        TMSFavoritesEntry favEntry = (TMSFavoritesEntry) t.getTag();
                        processSubMenu(favEntry);

                        return true;
                    }
                });

                // On Item click -- EVENT
                listRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        TextView t = (TextView) v.findViewById(android.R.id.text1);
                        TMSFavoritesEntry favEntry = (TMSFavoritesEntry) t.getTag();
                        processClickRequest(favEntry);

                    }
                });

                // The holder is kept on the row so a recycled row skips inflation and
                // findViewById.
                listRow.setTag(holder);

            }
            // -----------------------------------------------------
            else
            {
                // Recycled row: its listeners are already attached, and only its texts and tag are
                // replaced below.
                listRow = convertView;
                holder = (ViewHolder) listRow.getTag();
            }


            // The first line shows the user's description, and the second line shows the class
            // display name from favManager.
            holder.text1.setText(entry.description);

            holder.text2.setText(favManager.getClassName(entry.classId));

            // The entry is re-tagged on every bind. Without this, a recycled row's listeners would
            // open the entry it showed earlier.
            holder.text1.setTag(entry);


            return listRow;
        }

        /**
         * Holds the two text views of a row so rebinding does not look them up again.
         */
        class ViewHolder {
            TextView text1;
            TextView text2;
        }
    }
}
