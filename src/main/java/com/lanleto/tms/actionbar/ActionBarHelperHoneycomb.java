/*
 * Drives the platform action bar: the home-as-up button is shown after creation and can be
 * toggled. While refreshing, the refresh item's action view becomes a progress bar. The options
 * menu is kept from onCreateOptionsMenu so that item can be found later.
 */
package com.lanleto.tms.actionbar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.lanleto.tms.R;

/**
 * The platform action bar: home button (shown unless a screen hides it) and the refresh item's progress.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelper {
    private Menu mOptionsMenu;

    protected ActionBarHelperHoneycomb(Activity activity) {
        super(activity);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        setHomeButtonState(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setRefreshActionItemState(boolean refreshing) {
        // Before the options menu exists there is nothing to update, so the call does nothing.
        MenuItem refreshItem = mOptionsMenu == null ? null : mOptionsMenu.findItem(R.id.menu_refresh);
        if (refreshItem != null) {
            refreshItem.setActionView(refreshing ? new ProgressBar(mActivity) : null);
        }
    }

    @Override
    public void setHomeButtonState(boolean visible) {
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(visible);
    }
}
