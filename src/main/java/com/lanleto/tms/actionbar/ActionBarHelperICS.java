/*
 * Keeps the Honeycomb helper's behavior unchanged and adds nothing.
 */
package com.lanleto.tms.actionbar;

import android.app.Activity;

public class ActionBarHelperICS extends ActionBarHelperHoneycomb {
    protected ActionBarHelperICS(Activity activity) {
        super(activity);
    }
}
