/*
 * Base for list screens. It hands creation, post-creation, title changes, menu inflation and the
 * options menu on to the action bar helper made for this activity, and adds the main menu. Home
 * returns to the main menu screen and clears the screens above it, while search starts the
 * platform search. Subclasses set currentClass and can adjust the bar through getActionBarHelper.
 */
package com.lanleto.tms.controls;

import android.app.ListActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lanleto.tms.MainMenu;
import com.lanleto.tms.R;
import com.lanleto.tms.actionbar.ActionBarHelper;
import com.lanleto.tms.common.TMSFavoritesManager;

/**
 * Base of the app's list screens: action bar, the common menu (refresh, search, favorite) and the progress dialogs.
 */
public class TMSListActivity extends ListActivity {

	final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	protected Class<?> currentClass;
	protected TMSFavoritesManager FavManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBarHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate(savedInstanceState);
	}

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return mActionBarHelper.getMenuInflater(super.getMenuInflater());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated through the overridden getMenuInflater, so the helper's inflater sees these
		// items.
		getMenuInflater().inflate(R.menu.main, menu);
		return mActionBarHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP finishes the screens above an existing main menu instead of stacking a new
			// one.
			startActivity(new Intent(this, MainMenu.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			return true;
		case R.id.menu_search:
			return onSearchRequested();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		mActionBarHelper.onTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	/**
	 * Progress dialogs shown by id: 1000 loading, 1002 login, 1003 sending, 1004 saving, 1005 deleting
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1000: case 1002: case 1003: case 1004: case 1005:
			// All five ids show the same indeterminate dialog with the loading text. The ids only
			// matter to showDialog and dismissDialog.
			return ProgressDialog.show(this, "", getString(R.string.loading), true);
		}
		return super.onCreateDialog(id);
	}
}
