// TMS backend stand-in: terminal locators (public finder, private locator with its setup data).
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

class Locators {

	static void register() {
		soap("GetTerminalsByLocationPublic", false, Locators::located);
		soap("GetTerminalsByLocationPrivateSetupData", true, Reports::setupData);
		soap("GetTerminalsByLocationPrivate", true, Locators::located);
	}

	/** The terminals within range of the point or zip code, nearest first: all of them, or (logged in) the user's that pass the filters. */
	private static List<Table> located(Call c) throws Exception {
		if (c.user != null)
			self(c);
		double lat = Double.parseDouble(c.param("latitude")), lon = Double.parseDouble(c.param("longitude"));
		if (Boolean.parseBoolean(c.param("useZipCode"))) {
			JsonArray point = c.store.getAsJsonObject("zipCodes").getAsJsonArray(c.param("zipCode"));
			if (point == null)
				throw new Exception("Unknown zip code " + c.param("zipCode"));
			lat = point.get(0).getAsDouble();
			lon = point.get(1).getAsDouble();
		}
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonElement e : c.store.getAsJsonArray("terminals")) {
			JsonObject t = e.getAsJsonObject();
			double miles = miles(lat, lon, t.get("Latitude").getAsDouble(), t.get("Longitude").getAsDouble());
			if (miles > Double.parseDouble(c.param("rangeInMiles")))
				continue;
			if (c.user == null) {
				rows.add(row("terminalID", t.get("TerminalID"), "locationName", t.get("LocationName"), "AddressLine1", t.get("Address"),
						"City", t.get("City"), "StateCode", t.get("State"), "PostalCode", t.get("Zip"),
						"SurchargeFee", StubServer.<JsonObject>rec(c, "generalInfo", t).get("FinalSurchargeAmt"), "Distance", miles));
			} else if (Terminals.visible(c, t) && passes(c, t)) {
				boolean offline = Terminals.offline(t), low = Terminals.lowCash(t);
				List<String> alerts = new ArrayList<>();
				if (offline)
					alerts.add("Offline");
				if (low)
					alerts.add("Low Balance");
				rows.add(row("terminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "Balance", t.get("Balance"),
						"HoursInactive", Terminals.hours(c, t),
						"Distance", miles, "AlertFlags", (offline ? 1 : 0) | (low ? 2 : 0), "AlertsString", alerts.isEmpty() ? "N/A" : String.join(", ", alerts),
						"Latitude", t.get("Latitude"), "Longitude", t.get("Longitude")));
			}
		}
		rows.sort(Comparator.comparingDouble(r -> (Double) r.get("Distance")));
		int max = c.param("maxNumOfResults").isEmpty() ? rows.size() : Integer.parseInt(c.param("maxNumOfResults"));
		return List.of(new Table("LocatedTerminals", rows.subList(0, Math.min(max, rows.size()))));
	}

	/** The partner, reporting group and minimum balance filters the request turns on. */
	static boolean passes(Call c, JsonObject t) {
		return (!Boolean.parseBoolean(c.param("usePartnerIDFilter")) || str(t, "PartnerID").equals(c.param("partnerID")))
				&& (!Boolean.parseBoolean(c.param("useReportGroupFilter")) || str(t, "ReportingGroupID").equals(c.param("reportingGroupID")))
				&& (!Boolean.parseBoolean(c.param("useMinBalanceFilter")) || t.get("Balance").getAsDouble() >= Double.parseDouble(c.param("minimumBalance")));
	}

	/** Great-circle distance in miles. */
	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}
}
