/*
 * Plots located terminals on a map, reading the DataSet left in the application's object holder
 * and using its LocatedTerminals table. onCreate requests the map asynchronously, and onMapReady
 * adds one labelled marker per row with usable coordinates, coloured by the row's alert text, then
 * frames the camera on a single marker or on the bounds of all of them.
 */
package com.lanleto.tms.terminals;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.common.TMSTerminalLocatedPrivateData;
import com.lanleto.tms.data.DataRow;
import com.lanleto.tms.data.DataSet;
import com.lanleto.tms.data.DataTable;

public class TerminalLocatorMapView extends AppCompatActivity implements OnMapReadyCallback{

	
	private Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.viewmap);
		
	
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// Marker work waits for onMapReady, which runs once the map is available.
		mapFragment.getMapAsync(this);
		global = (Global) getApplication();
	}




	@Override
	public void onMapReady(GoogleMap mMap) {

		DataSet dataSet = (DataSet) global.getObjectHolder();
		DataTable locTerms = null;
		if (dataSet != null) {
			for (DataTable dt : dataSet.getTables()) {

				if (dt.getTableName().equals("LocatedTerminals")) {
					locTerms = dt;
				}
			}
		}
		
		IconGenerator iconGenerator = new IconGenerator(this);

		LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		if (locTerms != null) {
			// count and singleLatLng choose the camera move after the loop; iconWidth ends up as
			// half the last icon's width plus 2 and pads the bounds.
			int count = 0;
			LatLng singleLatLng = null;
			int iconWidth = 0;
			for (DataRow dr : locTerms.getRows()) {
				// A row with a missing or unparseable field is skipped by the outer catch, and the
				// other rows still get markers.
				try {
					final TMSTerminalLocatedPrivateData tlpd = new TMSTerminalLocatedPrivateData();

					tlpd.terminalID = dr.get("terminalID");
					tlpd.terminalLocation = dr.get("LocationName").trim();

					tlpd.balance = Double.parseDouble(dr.get("Balance").trim());
					tlpd.hoursInactive = Integer.parseInt(dr.get("HoursInactive")
							.trim());
					tlpd.distance = Double.parseDouble(dr.get("Distance").trim());

					tlpd.alertFlags = dr.get("AlertFlags").trim();
					tlpd.alertString = dr.get("AlertsString").trim();

					// A coordinate parse failure is caught separately, so the row continues with
					// whatever coordinates the object already held.
					try {
						tlpd.latitude = Double.parseDouble(dr.get("Latitude").trim());
						tlpd.longitude = Double.parseDouble(dr.get("Longitude")
								.trim());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A point with both coordinates zero is treated as unlocated and gets no
					// marker.
					if (tlpd.latitude != 0 || tlpd.longitude != 0) {

						// Green for an alert text of n/a, red when it mentions offline, purple for
						// any other alert text.
						if (tlpd.alertString.toLowerCase().equals("n/a")) {
							iconGenerator.setStyle(IconGenerator.STYLE_GREEN);
						} else if (tlpd.alertString.toLowerCase().indexOf("offline") == -1) {
							iconGenerator.setStyle(IconGenerator.STYLE_PURPLE);
						} else {
							iconGenerator.setStyle(IconGenerator.STYLE_RED);
						}


						Bitmap bitmap = iconGenerator.makeIcon(tlpd.getTitle() + "\n"
								+ tlpd.getSubTitle());
						BitmapDescriptor bd = BitmapDescriptorFactory
								.fromBitmap(bitmap);

						final LatLng point = new LatLng(tlpd.latitude,
								tlpd.longitude);

						iconWidth =  bitmap.getWidth() / 2 + 2 ;
						
						bounds.include(point);
						
						mMap.addMarker(new MarkerOptions().position(point).icon(bd));
						count++;
						singleLatLng = point;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// A single marker is zoomed to directly at level 12, since the bounds of one point
			// have no extent.
			if (count == 1) {
				final CameraUpdate updatePoint = CameraUpdateFactory.newLatLngZoom(singleLatLng, 12f);
				mMap.moveCamera(updatePoint);
			}

			// Several markers animate the camera to fit all points within the screen size, padded
			// by iconWidth pixels; with no markers the camera is left unchanged.
			if (count > 1) {
				int width = getResources().getDisplayMetrics().widthPixels;
				int height = getResources().getDisplayMetrics().heightPixels;
	
				final CameraUpdate updateRegion = CameraUpdateFactory.newLatLngBounds(
						bounds.build(), width, height, iconWidth);
				mMap.animateCamera(updateRegion);
			}

		}
		
	};
	

}
