package com.lanleto.tms.actionbar;

import android.app.Activity;

/**
 * Before Honeycomb there is no action bar: the options menu alone holds the items.
 */
public class ActionBarHelperBase extends ActionBarHelper {
    protected ActionBarHelperBase(Activity activity) {
        super(activity);
    }

    @Override
    public void setRefreshActionItemState(boolean refreshing) {
    }

    @Override
    public void setHomeButtonState(boolean visible) {
    }
}
