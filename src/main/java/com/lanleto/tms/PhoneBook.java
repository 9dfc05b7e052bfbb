/*
 * Lists support numbers from a string-array resource as "Name: number" entries and opens the
 * dialer for the tapped one. When no user is logged in, the home button is hidden.
 */
package com.lanleto.tms;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanleto.tms.controls.TMSListActivity;

/**
 * Northwind Payments support numbers ("Name: number"); a tap dials the number.
 */
public class PhoneBook extends TMSListActivity {

	private Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		global = (Global) getApplication();
		currentClass = global.setCurrentClass(PhoneBook.class);
		super.onCreate(savedInstanceState);

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.phone_book)));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This has to come after super.onPostCreate, where the Honeycomb helper turns the home
		// button on.
		if (!global.isLoggedIn()) {
			getActionBarHelper().setHomeButtonState(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String entry = (String) l.getItemAtPosition(position);
		// Takes the trimmed text after the first colon: "Desk: 123" gives "123". With no colon,
		// indexOf gives -1 and the whole entry is dialed.
		String number = entry.substring(entry.indexOf(':') + 1).trim();
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
}
