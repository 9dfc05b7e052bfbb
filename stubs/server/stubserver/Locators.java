// TMS backend stand-in: terminal locators (public finder, private locator with its setup data).
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

class Locators {

	/** A balance under this is a low cash alert. */
	private static final double LOW_BALANCE = 1000;

	static void register() {
		soap("GetTerminalsByLocationPublic", false, Locators::located);
		soap("GetTerminalsByLocationPrivateSetupData", true, Locators::setupData);
		soap("GetTerminalsByLocationPrivate", true, Locators::located);
	}

	/** The user's partner and the reporting groups of its terminals. */
	private static List<Table> setupData(Call c) {
		List<LinkedHashMap<String, Object>> partners = new ArrayList<>(), groups = new ArrayList<>();
		JsonObject p = c.server.find("partners", "PartnerID", str(c.user, "PartnerID"));
		partners.add(row("PartnerID", p.get("PartnerID"), "BusinessName", p.get("PartnerName")));
		for (JsonElement e : c.store.getAsJsonArray("reportingGroups"))
			if (str(e.getAsJsonObject(), "PartnerID").equals(str(p, "PartnerID")))
				groups.add(row("terminalReportGroupID", e.getAsJsonObject().get("ReportingGroupID"), "groupName", e.getAsJsonObject().get("Name")));
		return List.of(new Table("MyPartnersList", partners), new Table("MyReportingGroupsList", groups));
	}

	/** The terminals within range of the point or zip code, nearest first: all of them, or (logged in) the user's that pass the filters. */
	private static List<Table> located(Call c) throws Exception {
		if (c.user != null && !c.param("userID").equals(str(c.user, "UserID")))
			throw new Exception("The user does not match the session");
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
				JsonElement fee = c.store.getAsJsonObject("locatorSurcharges").get(str(t, "TerminalID"));
				rows.add(row("terminalID", t.get("TerminalID"), "locationName", t.get("LocationName"), "AddressLine1", t.get("Address"),
						"City", t.get("City"), "StateCode", t.get("State"), "PostalCode", t.get("Zip"),
						"SurchargeFee", fee == null ? 0 : fee, "Distance", miles));
			} else if (str(t, "PartnerID").equals(str(c.user, "PartnerID")) && passes(c, t)) {
				boolean offline = !t.get("Online").getAsBoolean(), low = t.get("Balance").getAsDouble() < LOW_BALANCE;
				List<String> alerts = new ArrayList<>();
				if (offline)
					alerts.add("Offline");
				if (low)
					alerts.add("Low Balance");
				rows.add(row("terminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "Balance", t.get("Balance"),
						"HoursInactive", Math.max(0, Duration.between(LocalDateTime.parse(str(t, "LastCommunication")), LocalDateTime.now()).toHours()),
						"Distance", miles, "AlertFlags", (offline ? 1 : 0) | (low ? 2 : 0), "AlertsString", alerts.isEmpty() ? "N/A" : String.join(", ", alerts),
						"Latitude", t.get("Latitude"), "Longitude", t.get("Longitude")));
			}
		}
		rows.sort(Comparator.comparingDouble(r -> (Double) r.get("Distance")));
		int max = c.param("maxNumOfResults").isEmpty() ? rows.size() : Integer.parseInt(c.param("maxNumOfResults"));
		return List.of(new Table("LocatedTerminals", rows.subList(0, Math.min(max, rows.size()))));
	}

	/** The partner, reporting group and minimum balance filters the request turns on. */
	private static boolean passes(Call c, JsonObject t) {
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
