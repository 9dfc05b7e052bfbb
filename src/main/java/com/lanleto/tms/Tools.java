/*
 * Tools screen with three buttons that open the public terminal locator, the phone book and the
 * terminal error-code screens. It records itself as the current class in Global before calling
 * super.onCreate, and sets up its action bar and menu the same way Entry does.
 */
package com.lanleto.tms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.errorcodes.TerminalErrorCodes_Make;
import com.lanleto.tms.terminals.TerminalLocatorPublic;

public class Tools extends TMSActivity {

    private Global global;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        global = (Global) getApplication();
        currentClass = global.setCurrentClass(Tools.class);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tools);

        Button terminalFinder = (Button) findViewById(R.id.entry_finderbutton);
        terminalFinder.setOnClickListener(OnClickListener);
        Button phoneBook = (Button) findViewById(R.id.entry_phonebook);
        phoneBook.setOnClickListener(OnClickListener);
        Button errorCodes = (Button) findViewById(R.id.entry_error_codes);
        errorCodes.setOnClickListener(OnClickListener);
    }

    private View.OnClickListener OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();

            // The view's ID picks the target activity for the shared intent, which is then
            // started.
            switch (v.getId()) {
                case R.id.entry_finderbutton:
                    intent.setClass(Tools.this, TerminalLocatorPublic.class);
                    break;
                case R.id.entry_phonebook:
                    intent.setClass(Tools.this, PhoneBook.class);
                    break;
                case R.id.entry_error_codes:
                    intent.setClass(Tools.this, TerminalErrorCodes_Make.class);
                    break;
            }
            Tools.this.startActivity(intent);
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Passes false to the action bar helper's home-button state, as Entry does.
        getActionBarHelper().setHomeButtonState(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        getMenuInflater().inflate(R.menu.entry, menu);

        // result starts false, so the method returns what the helper reports after the entry menu
        // resource has been inflated.
        result |= getActionBarHelper().onCreateOptionsMenu(menu);

        return result;
    }


}
