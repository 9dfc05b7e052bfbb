// TMS backend stand-in: terminal search, overview, statistics, last communication time and photos.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

class Terminals {

	/** A balance under this is a low cash alert. */
	private static final double LOW_BALANCE = 1000;

	private static final String[] SECTIONS = { "isTerminalDetailsVisible", "isTerminalPhotosInfoVisible", "isTerminalImmediateHistoryVisible",
			"isTerminalStatusVisible", "isTerminalAlertsVisible", "isTerminalStatisticsVisible" };

	static void register() {
		soap("GetFilteredTerminalListFromMAPI", true, Terminals::search);
		soap("GetTerminalOverviewDetailsAndStatistics", true, Terminals::overview);
		soap("GetTerminalStatistics", true, c -> statistics(c, terminal(c)));
		soap("GetTerminalLastCommunicationTime", true, c -> table("Table", row("LastCommunicationTime", TIME.format(last(terminal(c))))));
		soap("GetTerminalPhoto", true, Terminals::photo);
	}

	/** The terminal of the terminalID parameter, if the calling user (userID) may see it. */
	static JsonObject terminal(Call c) throws Exception {
		return terminal(self(c), c.param("terminalID"));
	}

	/** The terminal of this id, if the session's user may see it. */
	static JsonObject terminal(Call c, String id) throws Exception {
		JsonObject t = c.server.find("terminals", "TerminalID", id);
		if (t == null || !visible(c, t))
			throw new Exception("Terminal " + id + " was not found");
		return t;
	}

	/** A user of partner 0 sees every terminal (partner, account…), the others those of their partner. */
	static boolean visible(Call c, JsonObject o) {
		return str(c.user, "PartnerID").equals("0") || str(c.user, "PartnerID").equals(str(o, "PartnerID"));
	}

	static boolean offline(JsonObject t) {
		return !t.get("Online").getAsBoolean();
	}

	static boolean lowCash(JsonObject t) {
		return t.get("Balance").getAsDouble() < LOW_BALANCE;
	}

	static LocalDateTime last(JsonObject t) {
		return LocalDateTime.parse(str(t, "LastCommunication"));
	}

	/** The stand-in's clock: the latest communication of any terminal, so that the seed's hours and days stay as they are. */
	static LocalDateTime now(Call c) {
		LocalDateTime now = LocalDateTime.MIN;
		for (JsonElement e : c.store.getAsJsonArray("terminals"))
			now = last(e.getAsJsonObject()).isAfter(now) ? last(e.getAsJsonObject()) : now;
		return now;
	}

	/** The hours since the terminal's last communication. */
	static long hours(Call c, JsonObject t) {
		return Duration.between(last(t), now(c)).toHours();
	}

	/** The user's terminals whose id or location contains the text, as "ID - Location", at most numOfResults. */
	private static List<Table> search(Call c) throws Exception {
		if (c.server.user("AuthToken", c.param("apiToken")) != c.user)
			throw new Exception("Invalid API token");
		String text = c.param("prefixText").toLowerCase();
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject t : records(c, "terminals", t -> visible(c, t)))
			if (rows.size() < Integer.parseInt(c.param("numOfResults")) && (str(t, "TerminalID") + "\n" + str(t, "LocationName")).toLowerCase().contains(text))
				rows.add(row("TerminalDisplayName", str(t, "TerminalID") + " - " + str(t, "LocationName")));
		return List.of(new Table("Table", rows));
	}

	private static List<Table> overview(Call c) throws Exception {
		JsonObject t = terminal(c), o = rec(c, "overview", t);
		List<Table> tables = new ArrayList<>();
		LinkedHashMap<String, Object> permissions = row();
		JsonElement hidden = c.store.getAsJsonObject("overviewHidden").get(str(c.user, "UserID"));
		for (String s : SECTIONS)
			permissions.put(s, hidden == null || !hidden.getAsJsonArray().contains(new JsonPrimitive(s)));
		tables.add(new Table("DisplayPermissions", List.of(permissions)));
		LinkedHashMap<String, Object> details = row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"),
				"PartnerID", t.get("PartnerID"), "BusinessName", str(c.server.find("partners", "PartnerID", str(t, "PartnerID")), "PartnerName"),
				"AddressLine1", t.get("Address"), "AddressLine2", o.get("AddressLine2"), "City", t.get("City"), "StateCode", t.get("State"),
				"PostalCode", t.get("Zip"), "MakeName", t.get("Make"), "ModelName", t.get("Model"));
		details.putAll(primitives(o));
		details.put("FinalSurchargeDesc", TerminalEdit.surcharge(c, t));
		tables.add(new Table("TerminalDetails", List.of(details)));
		List<LinkedHashMap<String, Object>> photos = new ArrayList<>();
		for (JsonElement p : records(c, "photos", t))
			photos.add(row("photoCategoryID", p.getAsJsonObject().get("photoCategoryID")));
		tables.add(new Table("TerminalPhotosInfo", photos));
		tables.add(new Table("TerminalImmediateHistory", List.of(row("cashBal", t.get("Balance")))));
		List<JsonObject> trans = Reports.transactions(c, str(t, "TerminalID"));
		if (!trans.isEmpty()) {
			JsonObject x = trans.get(0);
			tables.add(new Table("TerminalStatus", List.of(row("TranDtTimString", TIME.format(LocalDateTime.parse(str(x, "TransactionDateTime"))),
					"TransactionType", x.get("TransactionType"), "TranMemo", x.get("SequenceNumber"), "PAN", x.get("PAN"),
					"Response", x.get("Response"), "AmountDispensed", x.get("AmountDispensed")))));
		}
		List<LinkedHashMap<String, Object>> alerts = new ArrayList<>();
		if (offline(t))
			alerts.add(row("AlertID", 1, "AlertDescription", "Offline"));
		if (lowCash(t))
			alerts.add(row("AlertID", 4, "AlertDescription", "Low Cash"));
		if (rec(c, "settlementChanges", t) != null)
			alerts.add(row("AlertID", 7, "AlertDescription", "Settlement Change"));
		if (!Alerts.pending(c, t).isEmpty())
			alerts.add(row("AlertID", 5, "AlertDescription", "Pending Dispute"));
		tables.add(new Table("TerminalAlerts", alerts));
		List<LinkedHashMap<String, Object>> options = new ArrayList<>();
		for (JsonElement e : c.store.getAsJsonArray("overviewOptions"))
			if (e.getAsJsonObject().getAsJsonArray("UserIDs").contains(c.user.get("UserID")))
				options.add(row("MenuItemID", e.getAsJsonObject().get("MenuItemID"), "Text", e.getAsJsonObject().get("Text")));
		if (!options.isEmpty())
			tables.add(new Table("TerminalOptions", options));
		tables.addAll(statistics(c, t));
		return tables;
	}

	/** The counts of the terminal's transactions of the business date and of the month to date on the stand-in's clock, and the averages over the month's days so far. */
	private static List<Table> statistics(Call c, JsonObject t) {
		LocalDateTime now = now(c);
		List<JsonObject> day = new ArrayList<>(), month = new ArrayList<>();
		for (JsonObject x : Reports.transactions(c, str(t, "TerminalID"))) {
			LocalDateTime time = LocalDateTime.parse(str(x, "TransactionDateTime"));
			if (TerminalDetails.businessDate(time).equals(TerminalDetails.businessDate(now)))
				day.add(x);
			if (time.getYear() == now.getYear() && time.getMonth() == now.getMonth())
				month.add(x);
		}
		Reports.Sums d = Reports.Sums.of(day), m = Reports.Sums.of(month);
		int days = now.getDayOfMonth();
		double cashLoad = Reports.daysUntilCashLoad(c, t);
		return List.of(new Table("BusinessDateTrans", List.of(row("totalAppWD", d.appWD(), "totalSchgedWD", d.schgWD(),
						"totalAppOther", d.appOther(), "totalReversed", d.reversed(), "totalDenied", d.denied(), "totalTrans", d.total(),
						"totalDispensed", d.dispensed(), "totalSurcharged", d.surcharged()))),
				new Table("MonthToDateTrans", List.of(row("totalAppWD", m.appWD(), "totalSchgedWD", m.schgWD(),
						"totalAppOther", m.appOther(), "totalApproved", m.appWD() + m.appOther(),
						"totalDispensed", m.dispensed(), "totalSurcharged", m.surcharged()))),
				new Table("AveragesTrans", List.of(row(
						"DispensedPerTran", String.format(Locale.US, "%.2f", m.appWD() == 0 ? 0 : m.dispensed() / m.appWD()),
						"TranRatePerDay", String.format(Locale.US, "%.1f", (double) (m.appWD() + m.appOther()) / days),
						"DispensedPerDay", String.format(Locale.US, "%.2f", m.dispensed() / days),
						"SurchargedPerDay", String.format(Locale.US, "%.2f", m.surcharged() / days),
						"DaysUntilCashLoad", String.format(Locale.US, "%.1f", Double.isNaN(cashLoad) ? 0 : cashLoad)))));
	}

	/** The terminal's photo of the category (photos: TerminalID → list of PhotoID, photoCategoryID, Description, photo as base64). */
	private static List<Table> photo(Call c) throws Exception {
		for (JsonElement e : records(c, "photos", terminal(c)))
			if (str(e.getAsJsonObject(), "photoCategoryID").equals(c.param("photoCategoryID")))
				return table("Table", row("photoCategoryID", e.getAsJsonObject().get("photoCategoryID"),
						"Description", e.getAsJsonObject().get("Description"), "photo", e.getAsJsonObject().get("photo")));
		throw new Exception("No photo of this category");
	}
}
