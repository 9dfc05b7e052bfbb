/*
 * Picks an action bar helper class by the device's API level and gives activities lifecycle and
 * menu hooks whose defaults do nothing or pass values through, while subclasses must set refresh
 * and home-button state.
 */
package com.lanleto.tms.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class ActionBarHelper {
    protected Activity mActivity;

    /*
     * Factory method for creating ActionBarHelper objects.
     */
    public static ActionBarHelper createInstance(Activity activity) {
        // The newest level is tested first, so an Ice Cream Sandwich device, which also passes the
        // Honeycomb test, gets the ICS helper.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new ActionBarHelperICS(activity);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return new ActionBarHelperHoneycomb(activity);
        } else {
            return new ActionBarHelperBase(activity);
        }
    }

    protected ActionBarHelper(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onPostCreate(Bundle savedInstanceState) {

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        // By default the caller's inflater is returned unchanged.
        return superMenuInflater;
    }

    public void onTitleChanged(CharSequence title, int color) {

    }

    public abstract void setRefreshActionItemState(boolean refreshing);
    public abstract void setHomeButtonState(boolean visible);
}
