/*
 * Runs the screen that creates, edits or deletes one terminal note on the server. On a fresh start
 * the launching intent is read: a VIEW intent supplies the terminal ID and the new-or-existing
 * mode, and a SEARCH intent opens the search bar. loadNoteData then fills the editor, wires the
 * buttons and requests the status list. Every server call goes through TerminalTask, whose state
 * picks the progress dialog and the success toast. State is shared through the retained DataStore
 * and the note held in global.getObjectHolder(), which must be a TMSNoteData when an existing note
 * is edited or deleted.
 */
package com.lanleto.tms.terminals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSNoteData;
import com.lanleto.tms.common.TMSSpinnerData;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.data.AsyncDataSetRequest;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TerminalNoteUpdate extends TMSActivity {

    /**
     * Holds the state that must survive a configuration change; onRetainNonConfigurationInstance
     * hands it back and onCreate restores it instead of reprocessing the intent.
     */
    private class DataStore {
        protected String terminalID;
        /**
         * getNote overwrites this with the "newNote" extra, which counts as true when the extra is
         * absent.
         */
        protected boolean newNote = false;
        /**
         * Set once the held note's text has been copied into the editor, so later calls to
         * loadNoteData do not write it again over the user's edits.
         */
        protected boolean initialized = false;
    }

    /**
     * Dialog id passed to showDialog by deleteNote and matched in onCreateDialog.
     */
    static final int CONFIRM_DELETE = 1;
    private SearchManager sm;
    private DataStore store;
    private String queryAction;
    private Intent queryIntent;
    /**
     * Preset search text; onSearchRequested uses it once and then clears it.
     */
    private String queryString = "";
    private Spinner noteStatusesSpinner;
    /**
     * Only the most recently started task is referenced here; onPause cancels it if it is still
     * running.
     */
    private TerminalTask mTask;
    private Global global;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        global = (Global) getApplication();
        currentClass = global.setCurrentClass(TerminalNoteUpdate.class);

        // save search instance
        sm = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        // Cancelling the search bar closes the activity only while no terminal ID has been
        // obtained; any exception during the check also cancels and closes it.
        sm.setOnCancelListener(new SearchManager.OnCancelListener() {
            @Override
            public void onCancel() {
                try {
                    // if was called from searchbar, there will be terminalID, if cancel search and not yet a valid terminalid inputed, then cancel activity
                    if (store.terminalID == null || store.terminalID.length() == 0) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                } catch (Exception e) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        });

        // Null on a fresh start; after a configuration change it is the DataStore returned by
        // onRetainNonConfigurationInstance.
        Object savedData = getLastNonConfigurationInstance();
        if (savedData == null) {
            store = new DataStore();

            handleSearchQuery();
        } else {
            store = (DataStore) savedData;

            // On restore the intent is not read again, so the layout and title are rebuilt from
            // the stored terminal ID.
            setContentView(R.layout.notes_edit);
            setTitle(getTitle() + " - " + store.terminalID);

            loadNoteData();
        }
    }

    /**
     * The answer arrives in TerminalTask state 4 and is passed to onNoteStatusesPostExecute.
     */
    private void loadStatuses() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        executeTask("GetTerminalNoteStatuses", params);
    }

    private void handleSearchQuery() {
        final Intent intent = getIntent();

        // Only SEARCH and VIEW actions are handled; any other action leaves the activity without a
        // content view.
        queryAction = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) {
            onSearchRequested();
        } else if (Intent.ACTION_VIEW.equals(queryAction)) {
            getNote(intent);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the search bar prefilled with queryString; clearing it makes the next request fall
        // through to the default search bar. Returning true reports that a search was started.
        if (!TextUtils.isEmpty(queryString)) {
            startSearch(queryString, false, null, false);

            queryString = ""; // clear this string
            return true;
        }

        return super.onSearchRequested();
    }

    /**
     * gets the note from the TerminalID uri
     */
    private void getNote(final Intent intent) {
        setContentView(R.layout.notes_edit);

        final Uri uri = intent.getData();
        if (uri != null) {
            // data is terminalID
            store.terminalID = uri.getLastPathSegment();
            if (store.terminalID.length() > 8)
                store.terminalID = store.terminalID.substring(0, 8).trim();
        }

        // Read before the ID fallback, so the mode is set even when the method returns early to
        // ask for a terminal ID.
        store.newNote = intent.getBooleanExtra("newNote", true);
        if (store.terminalID == null || store.terminalID.length() == 0) {
            store.terminalID = intent.getStringExtra("terminalID");

            if (store.terminalID == null || store.terminalID.length() == 0) {
                // still no terminalID, so ask for one through the search bar
                queryString = intent.getStringExtra("QueryLocation");
                onSearchRequested();
                return;
            }
        }

        // For a new note the title is first replaced by the new-note string; in both modes " - "
        // and the terminal ID are then appended.
        if (store.newNote) setTitle(getString(R.string.notes_new));

        setTitle(getTitle() + " - " + store.terminalID);

        loadNoteData();
    }

    /**
     * Wraps the params map in a one-element array for the varargs execute call. A new TerminalTask
     * is built each time because an AsyncTask instance can run only once.
     */
    private void executeTask(String methodName, HashMap<String, Object> params) {
        mTask = new TerminalTask(methodName);
        @SuppressWarnings({"rawtypes", "unchecked"})
        Map<String, Object>[] tmp = new Map[]{params};
        mTask.execute(tmp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note_editing, menu);

        return getActionBarHelper().onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A new note has no stored note ID, so the delete item is hidden and disabled.
        if (store.newNote) {
            MenuItem menuItem_delete = menu.findItem(R.id.menu_deletenote);
            menuItem_delete.setEnabled(false);
            menuItem_delete.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_savenote:
                // Saving goes ahead only when the note text is not blank; a ParseException is only
                // logged.
                if (validateData()) {
                    try {
                        saveDataTask();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            case R.id.menu_deletenote:
                deleteNote();
                return true;
            case R.id.menu_cancelnote:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * For an existing note, the edited text is written into the held TMSNoteData object itself
     * before noteID and text are sent. A new note sends the terminal ID instead of a note ID.
     */
    private void saveDataTask() throws ParseException {
        TMSNoteData updateObj = null;

        if (store.newNote) {
            updateObj = new TMSNoteData();
        } else {
            updateObj = (TMSNoteData) global.getObjectHolder();
        }

        updateObj.note = ((EditText) findViewById(R.id.note)).getText().toString();

        HashMap<String, Object> params = new HashMap<String, Object>();

        if (!store.newNote) {
            params.put("noteID", updateObj.noteID);
            params.put("noteText", updateObj.note);
        } else {
            params.put("terminalID", store.terminalID);
            params.put("noteText", updateObj.note);
        }

        // Stays 0 when nothing is selected or the selected id is not an integer. If the status
        // list has not arrived yet, noteStatusesSpinner is still null, the exception is caught,
        // and 0 is sent.
        int statusID = 0;

        try {
            if (noteStatusesSpinner.getSelectedItem() != null) {
                statusID = Integer.parseInt(((TMSSpinnerData) noteStatusesSpinner.getSelectedItem()).id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        params.put("statusID", statusID);

        // The method name sets TerminalTask's state, which in turn picks the progress dialog and
        // the success toast.
        executeTask((store.newNote) ? "InsertNewTerminalNote" : "UpdateTerminalNote", params);
    }

    private void deleteNote() {
        // This only asks for confirmation; the request is sent by doDeleteNote from the dialog's
        // positive button.
        showDialog(CONFIRM_DELETE);
    }

    private void doDeleteNote() {
        // Relies on the holder still containing the note being edited, as it does for an existing
        // note.
        TMSNoteData note = (TMSNoteData) global.getObjectHolder();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("noteID", note.noteID);

        executeTask("DeleteTerminalNote", params);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The superclass result is dropped; only the DataStore is retained across the
        // configuration change.
        super.onRetainNonConfigurationInstance();

        return store;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen abandons a running request; TerminalTask.onCancelled then removes its
        // progress dialog.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that later getIntent calls, such as the "Location" lookup
        // in InvokeNotes, read the new intent.
        setIntent(intent);

        final String action = intent.getAction();

        if (Intent.ACTION_SEARCH.equals(action)) {
            onSearchRequested();
        } else if (Intent.ACTION_VIEW.equals(action)) {
            // A fresh DataStore makes sure the previous note's ID, mode and initialized flag do
            // not carry over to the new one.
            store = new DataStore();

            getNote(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only CONFIRM_DELETE is built here; the progress dialog ids shown by TerminalTask go to
        // the superclass.
        final AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        switch (id) {
            case CONFIRM_DELETE:
                alt_bld.setTitle(R.string.note_delete_message);
                alt_bld.setCancelable(true);
                alt_bld.setPositiveButton(R.string.note_delete_ok, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        doDeleteNote();
                    }
                });
                alt_bld.setNegativeButton(R.string.note_delete_cancel, new Dialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog d = (AlertDialog) dialog;
                        if (d.isShowing()) {
                            d.dismiss();
                        }
                    }
                });

                return alt_bld.create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Buttons are wired on every call because the content view may be newly inflated. Statuses are
     * requested every time, including after a restore, so the spinner is rebuilt.
     */
    private void loadNoteData() {
        TMSNoteData tmsnote = null;

        if (global.getObjectHolder() != null) {
            tmsnote = (TMSNoteData) global.getObjectHolder();
        }

        // Text is copied only for an existing note with a held object, and only once per
        // DataStore.
        if (!store.initialized && !store.newNote && tmsnote != null) {
            ((EditText) findViewById(R.id.note)).setText(tmsnote.note);

            initOnClickHandlers();

            store.initialized = true;
        } else {
            initOnClickHandlers();
        }

        loadStatuses();
    }

    /**
     * The Save button takes the same validate-then-save path as the menu item. The Delete button
     * is hidden for a new note.
     */
    private void initOnClickHandlers() {
        ((Button) findViewById(R.id.save)).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateData()) {
                    try {
                        saveDataTask();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ((Button) findViewById(R.id.cancel)).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        Button deleteButton = (Button) findViewById(R.id.delete);
        if (store.newNote) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    deleteNote();
                }
            });
        }
    }

    /**
     * to check data entered and formated correctly
     *
     * @return boolean true if data is valid
     */
    private boolean validateData() {
        // some quick validation for required fields
        CharSequence noteText = ((EditText) findViewById(R.id.note)).getText().toString().trim();
        // The text was trimmed first, so a note made only of whitespace is rejected here.
        if (noteText.length() == 0) {
            Toast.makeText(this, getString(R.string.error_empty_note), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Opens TerminalNotes for the same terminal, passing on the "Location" extra when present.
     * FLAG_ACTIVITY_CLEAR_TOP together with finish leaves that list on top instead of stacking
     * another copy.
     */
    private void InvokeNotes() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, TerminalNotes.class);

        intent.putExtra("TerminalId", store.terminalID);

        String oldLocation = getIntent().getStringExtra("Location");
        if (!TextUtils.isEmpty(oldLocation)) {
            intent.putExtra("Location", oldLocation);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        finish();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the method name to a state: UpdateTerminalNote is 1, InsertNewTerminalNote is 2,
     * GetTerminalNoteStatuses is 4, and any other name is 3.
     */
    private class TerminalTask extends AsyncDataSetRequest {
        private int state = 0;

        public TerminalTask(final String methodName) {
            super(TerminalNoteUpdate.this, methodName);

            if (getMethodName().equals("UpdateTerminalNote")) {
                state = 1; // saving
            } else if (getMethodName().equals("InsertNewTerminalNote")) {
                state = 2; // adding
            } else if (getMethodName().equals("GetTerminalNoteStatuses")) {
                state = 4; // loading
            } else { // "DeleteTerminalNote"
                state = 3; // deleting
            }
        }

        @Override
        protected void onPreExecute() {
            // Each state shows one dialog id, and onCancelled and onPostExecute remove that same
            // id, so each progress dialog is paired with its removal.
            switch (state) {
                case 1:
                    showDialog(1004);
                    break;
                case 2:
                    showDialog(1004);
                    break;
                case 3:
                    showDialog(1005);
                    break;
                case 4:
                    showDialog(1000);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            switch (state) {
                case 1:
                    removeDialog(1004);
                    break;
                case 2:
                    removeDialog(1004);
                    break;
                case 3:
                    removeDialog(1005);
                    break;
                case 4:
                    removeDialog(1000);
                    break;
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final DataSet result) {
            switch (state) {
                case 1:
                    removeDialog(1004);
                    break;
                case 2:
                    removeDialog(1004);
                    break;
                case 3:
                    removeDialog(1005);
                    break;
                // The status list has no isSuccess row, so it bypasses the result checks below and
                // returns early.
                case 4:
                    removeDialog(1000);
                    onNoteStatusesPostExecute(result);
                    return;
            }

            // A null result for a save, add or delete shows the not-saved error and keeps the
            // screen open.
            if (result == null) {
                Toast.makeText(TerminalNoteUpdate.this, getString(R.string.gi_error_data_not_saved), Toast.LENGTH_LONG).show();
                return;
            }

            DataTable tbl = result.getTable(0);
            DataRow resultRow = tbl.getRow(0);

            // Boolean.parseBoolean treats only "true" (in any letter case) as success; any other
            // value, or a missing one, goes to the errorMsg branch.
            boolean isSuccess = Boolean.parseBoolean(resultRow.get("isSuccess"));
            if (isSuccess) {
                switch (state) {
                    case 1:
                        Toast.makeText(TerminalNoteUpdate.this, getString(R.string.note_saved), Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(TerminalNoteUpdate.this, getString(R.string.note_added), Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(TerminalNoteUpdate.this, getString(R.string.note_deleted), Toast.LENGTH_LONG).show();
                        break;
                }

                // Success closes the screen with RESULT_OK for the caller; a failure shows the
                // server's errorMsg and keeps the screen open for a retry.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                String errorMsg = resultRow.get("errorMsg");

                Toast.makeText(TerminalNoteUpdate.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * To receive the list of note statuses from the web service
     *
     * @param result result from query as DataSet
     */
    protected void onNoteStatusesPostExecute(final DataSet result) {
        if (result == null) {
            Toast.makeText(this, getString(R.string.error_failed_note_statuses), Toast.LENGTH_LONG).show();
            finish();
        } else {
            DataTable tbl = null;
            ArrayList<TMSSpinnerData> list;

            // When several tables carry this name, the last one is used.
            for (DataTable dataTable : result.getTables()) {
                if (dataTable.getTableName().equals("TerminalNotesStatuses")) {
                    tbl = dataTable;
                }
            }

            noteStatusesSpinner = (Spinner) findViewById(R.id.note_status);

            list = new ArrayList<TMSSpinnerData>();

            int counter = 0, selectedIndex = -1;
            TMSNoteData tmsnote = null;

            if (global.getObjectHolder() != null) {
                tmsnote = (TMSNoteData) global.getObjectHolder();
            }

            String selectedTxt = null;

            if (!store.newNote && tmsnote != null) {
                selectedTxt = tmsnote.status.trim();
            }

            for (DataRow dr : tbl.getRows()) {
                String id = dr.get("StatusID").trim();
                String val = dr.get("Status").trim();

                list.add(new TMSSpinnerData(id, val));

                if (selectedTxt != null) {
                    if (val != null && val.equals(selectedTxt)) {
                        selectedIndex = counter;
                    }
                } else {
                    if (val != null && val.equals("Note")) {
                        selectedIndex = counter;
                    }
                }

                counter++;
            }

            // feed the spinners with data
            ArrayAdapter<TMSSpinnerData> dataAdapter = new ArrayAdapter<TMSSpinnerData>(this, R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            noteStatusesSpinner.setAdapter(dataAdapter);

            // set when available
            if (selectedIndex >= 0) noteStatusesSpinner.setSelection(selectedIndex);
        }
    }
}
