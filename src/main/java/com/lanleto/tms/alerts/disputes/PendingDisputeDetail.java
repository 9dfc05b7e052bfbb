/*
 * Shows one pending dispute as read-only fields, using the string map that the previous screen
 * left in the application's object holder and the terminal id passed as an intent extra. onCreate
 * must obtain that map before it inflates the layout and calls loadData, which copies each field
 * into its view; if there is no map, the screen shows a toast and closes. The favorite menu item
 * saves the same map and terminal id, and the two buttons open the representment screen or the
 * terminal overview for that terminal id.
 */
package com.lanleto.tms.alerts.disputes;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSFavoritesManager;
import com.lanleto.tms.controls.TMSActivity;
import com.lanleto.tms.terminals.TerminalOverview;

import java.text.NumberFormat;
import java.util.HashMap;

public class PendingDisputeDetail extends TMSActivity implements View.OnClickListener {

	private Global global;
	/**
	 * Dispute fields keyed by the server's column names; set once in onCreate and then read by
	 * loadData and when saving a favorite.
	 */
	private HashMap<String, String> rawData;
	private String terminalID;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (Global) getApplication();
		// Registers this screen as the current class with the application object; currentClass is
		// inherited from TMSActivity.
		currentClass = global.setCurrentClass(PendingDisputeDetail.class);
		FavManager = new TMSFavoritesManager(this);

		try {
			terminalID = getIntent().getStringExtra("TerminalId");
			// Unchecked cast: a holder that is not a map throws ClassCastException, which is
			// caught below and leaves rawData null, so the screen closes.
			rawData = (HashMap<String, String>) global.getObjectHolder();
		} catch (Exception e) {
			e.printStackTrace();
		} 

		// Returns before setContentView, so loadData never runs without data.
		if (rawData == null) {
			Toast.makeText(this, "No data to display", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		setContentView(R.layout.pending_disputes_detail_formatted);

		loadData();
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items are removed every time the menu is prepared, and returning true keeps the
        // rest of the menu visible.
        menu.removeItem(R.id.menu_refresh);
        menu.removeItem(R.id.menu_search);
        return true;
    }

    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {

			case R.id.menu_favorite:
                // For example, title "Pending Disputes" and terminal "T100" give the favorite name
                // "Pending Disputes - T100".
                String name = getTitle().toString() + " - " + terminalID;
                HashMap<String, Object> criteria = new HashMap<>();
                criteria.put("terminalid", terminalID);
                // The whole dispute map is stored with the favorite next to the terminal id
                // criteria.
                FavManager.addFavorite(name, TMSFavoritesManager.FAVORITE_PENDING_DISPUTE_DETAILS, criteria, rawData);
                return true;

			default:
				return super.onMenuItemSelected(featureId, item);

		}
	}

    @Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.represent:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(this, PendingDisputeRepresent.class);
				intent.putExtra("TerminalId", terminalID);
				// CLEAR_TOP: if the target screen is already in the back stack, the screens above
				// it are finished instead of a new copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.overview:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(this, TerminalOverview.class);
				intent.putExtra("TerminalId", terminalID);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			default:
                // Any other view id goes to the base class handler.
                super.onClick(v);
			return;
		}
	}

	private void loadData() {
		((TextView) findViewById(R.id.terminal_id)).setText(terminalID);
		((TextView) findViewById(R.id.message_number)).setText(rawData
				.get("messageNumber"));
		((TextView) findViewById(R.id.network_adjustment)).setText(rawData
				.get("networkAdjustmentID"));
		((TextView) findViewById(R.id.transaction_date)).setText(rawData
				.get("tranDtTimString"));
		((TextView) findViewById(R.id.network)).setText(rawData
				.get("gatewayNetwork"));
		((TextView) findViewById(R.id.dispute_type)).setText(rawData
				.get("reasonDescription"));
		((TextView) findViewById(R.id.pan)).setText(rawData.get("PAN"));

		((TextView) findViewById(R.id.sequence)).setText(rawData
				.get("sequenceNumber"));

		TextView amount_requestedTV = (TextView) findViewById(R.id.amount_requested);
		try {
			// A missing or non-numeric value throws here and is caught, so the view keeps its
			// layout text; for example, "12.5" becomes "$12.50" in a US locale.
			double value = Double.parseDouble(rawData.get("AmtReq"));
			amount_requestedTV.setText(NumberFormat.getCurrencyInstance()
					.format(value));
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView amount_varianceTV = (TextView) findViewById(R.id.amount_variance);
		try {
			// The key must match the map's spelling exactly, or get returns null and the parse
			// fails into the catch below.
			double value = Double.parseDouble(rawData.get("amountVarience"));
			amount_varianceTV.setText(NumberFormat.getCurrencyInstance().format(
					value));
		} catch (Exception e) {
			e.printStackTrace();
		}

		((TextView) findViewById(R.id.last_day)).setText(rawData
				.get("lastDayToRepresentString"));
	}
}
