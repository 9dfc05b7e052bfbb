// TMS backend stand-in: a terminal's cash management, settlement, configuration, transactions, disputes and alert details.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

class TerminalDetails {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US),
			TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US),
			LONG_DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US),
			LONG_TIME = DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a", Locale.US);
	/** A business date holds the transactions from this time of the day before to this time of its day. */
	private static final LocalTime CUTOFF = LocalTime.of(17, 0);

	static void register() {
		soap("GetCashManagementDetails", true, TerminalDetails::cashManagement);
		soap("InsertCashLoad", true, TerminalDetails::insertCashLoad);
		soap("GetSettlementDetails", true, TerminalDetails::settlement);
		soap("GetTerminalConfigurationDetails", true, TerminalDetails::configuration);
		soap("GetTerminalTransactions", true, TerminalDetails::transactions);
		soap("GetTerminalDisputes", true, TerminalDetails::disputes);
		soap("GetTerminalAlertDetails", true, TerminalDetails::alerts);
	}

	/** The terminal of the terminalID parameter, if the session's user may see it (for the methods that send no userID). */
	private static JsonObject visible(Call c) throws Exception {
		JsonObject t = c.server.find("terminals", "TerminalID", c.param("terminalID"));
		if (t == null || !Terminals.visible(c, t))
			throw new Exception("Terminal " + c.param("terminalID") + " was not found");
		return t;
	}

	/** The terminal's record in a top-level object of the store keyed by TerminalID, or null. */
	private static JsonElement rec(Call c, String key, JsonObject t) {
		return c.store.getAsJsonObject(key).get(str(t, "TerminalID"));
	}

	private static JsonArray denominations(Call c, JsonObject t) {
		JsonElement conf = rec(c, "configuration", t);
		return conf == null ? new JsonArray() : conf.getAsJsonObject().getAsJsonArray("CassDenom");
	}

	private static String day(String iso) {
		return iso.isEmpty() ? "" : DAY.format(LocalDate.parse(iso));
	}

	/** The balance, cassette count, load types and the loads (cashManagement: TerminalID → loads), newest first. */
	private static List<Table> cashManagement(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		List<LinkedHashMap<String, Object>> types = new ArrayList<>(), loads = new ArrayList<>();
		for (JsonElement e : c.store.getAsJsonArray("cashLoadTypes"))
			types.add(row("TypeID", e.getAsJsonObject().get("TypeID"), "TypeDesc", e.getAsJsonObject().get("TypeDesc")));
		List<JsonObject> list = new ArrayList<>();
		if (rec(c, "cashManagement", t) != null)
			rec(c, "cashManagement", t).getAsJsonArray().forEach(e -> list.add(e.getAsJsonObject()));
		list.sort(Comparator.comparing((JsonObject l) -> str(l, "LoadDateTime")).reversed());
		for (JsonObject l : list) {
			JsonObject type = c.server.find("cashLoadTypes", "TypeID", str(l, "TypeID"));
			double load = l.get("LoadAmount").getAsDouble();
			loads.add(row("Type", type.get("TypeDesc"), "tranDtTimString", TIME.format(LocalDateTime.parse(str(l, "LoadDateTime"))),
					"StmpAmt", l.get("PreviousBalance"), "LoadAmount", load,
					"PassAmt", type.get("Replaces").getAsBoolean() ? load : l.get("PreviousBalance").getAsDouble() + load));
		}
		return List.of(new Table("CashManageStatus", List.of(row("CurrentBalance", t.get("Balance"), "NumOfCassettes", denominations(c, t).size()))),
				new Table("CashManageTypeList", types), new Table("CashManageDetails", loads));
	}

	/** Records a load if each cassette's amount is a whole number of its notes; the terminal's balance becomes the new one. */
	private static List<Table> insertCashLoad(Call c) throws Exception {
		if (c.server.user("AuthToken", c.param("apiToken")) != c.user)
			throw new Exception("Invalid API token");
		JsonObject t = visible(c), type = c.server.find("cashLoadTypes", "TypeID", c.param("loadTypeID"));
		JsonArray notes = denominations(c, t);
		String error = "";
		int total = 0;
		for (int i = 1; i <= 8; i++) {
			int amount = Integer.parseInt(c.param("cass" + i + "Amt"));
			total += amount;
			if (amount != 0 && (i > notes.size() || amount % notes.get(i - 1).getAsInt() != 0))
				error = i > notes.size() ? "Cassette " + i + " is not in use." : "Cassette " + i + " holds $" + notes.get(i - 1) + " notes: $" + amount + " can not be loaded.";
		}
		if (error.isEmpty() && total <= 0)
			error = "Enter the amount loaded into at least one cassette.";
		if (type == null)
			error = "Choose the type of the cash load.";
		if (error.isEmpty()) {
			JsonObject load = new JsonObject();
			load.add("TypeID", type.get("TypeID"));
			load.addProperty("LoadDateTime", LocalDateTime.parse(c.param("loadDateTime"), LONG_TIME).toString());
			load.add("PreviousBalance", t.get("Balance"));
			load.addProperty("LoadAmount", total);
			if (rec(c, "cashManagement", t) == null)
				c.store.getAsJsonObject("cashManagement").add(str(t, "TerminalID"), new JsonArray());
			rec(c, "cashManagement", t).getAsJsonArray().add(load);
			t.addProperty("Balance", type.get("Replaces").getAsBoolean() ? total : t.get("Balance").getAsDouble() + total);
		}
		return table("Table", row("isSuccess", error.isEmpty(), "errorMsg", error));
	}

	/** The vault cash account and the surcharge splits (settlement: TerminalID → VaultCash, Splits); none without a record. */
	private static List<Table> settlement(Call c) throws Exception {
		JsonElement s = rec(c, "settlement", visible(c));
		if (s == null)
			return List.of();
		JsonObject v = s.getAsJsonObject().getAsJsonObject("VaultCash");
		List<LinkedHashMap<String, Object>> splits = new ArrayList<>();
		for (JsonElement e : s.getAsJsonObject().getAsJsonArray("Splits")) {
			JsonObject p = e.getAsJsonObject();
			splits.add(row("AccountName", p.get("AccountName"), "ABA", p.get("ABA"), "AccountNumber", p.get("AccountNumber"), "Amount", p.get("Amount"),
					"Percentage", p.get("Percentage"), "DispSettleFreq", p.get("SettleFreq"), "StartDateString", day(str(p, "StartDate")),
					"StopDateString", day(str(p, "StopDate")), "StatusDesc", p.get("Status"), "IsDefaultSplit", p.get("IsDefault")));
		}
		return List.of(new Table("VaultCash", List.of(row("AccountName", v.get("AccountName"), "ABA", v.get("ABA"), "AccountNumber", v.get("AccountNumber"),
				"StartDateString", day(str(v, "StartDate")), "StopDateString", day(str(v, "StopDate")), "StatusDesc", v.get("Status")))),
				new Table("SurchargeSplits", splits));
	}

	/** Make, model, surcharge, cassette denominations and keys, and the platform's table (configuration: TerminalID → record). */
	private static List<Table> configuration(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c), o = c.store.getAsJsonObject("overview").getAsJsonObject(str(t, "TerminalID"));
		JsonElement conf = rec(c, "configuration", t);
		if (conf == null)
			return List.of();
		JsonObject f = conf.getAsJsonObject();
		LinkedHashMap<String, Object> details = row("MakeName", t.get("Make"), "ModelName", t.get("Model"),
				"FinalSurchargeDesc", o.get("FinalSurchargeDesc"), "CreditMarkup", o.get("CreditMarkup"));
		JsonArray notes = denominations(c, t);
		for (int i = 1; i <= 8; i++)
			details.put("CassDenom" + i, i <= notes.size() ? notes.get(i - 1) : 0);
		for (String k : List.of("SerialNumber1", "SerialNumber2", "CheckDigit", "Phone1", "Phone2"))
			if (f.has(k))
				details.put(k, f.get(k));
		List<Table> tables = new ArrayList<>(List.of(new Table("TerminalDetails", List.of(details))));
		if (f.has("Platform")) {
			LinkedHashMap<String, Object> platform = row();
			f.getAsJsonObject("Settings").entrySet().forEach(e -> platform.put(e.getKey(), e.getValue()));
			tables.add(new Table(str(f, "Platform"), List.of(platform)));
		}
		return tables;
	}

	/** The day a date parameter names: in the long form of the app's date fields or the overview's last transaction time. */
	private static LocalDate date(String s) throws Exception {
		for (DateTimeFormatter f : List.of(LONG_DAY, TIME))
			try {
				return LocalDate.parse(s, f);
			} catch (Exception e) {
				// the other form
			}
		throw new Exception("Invalid date: " + s);
	}

	/** The terminal's transactions of a calendar or business date, and the time of its last transaction. */
	private static List<Table> transactions(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		LocalDate d = date(c.param("date"));
		boolean calendar = Boolean.parseBoolean(c.param("useCalendarDate"));
		List<JsonObject> all = Reports.records(c, "transactions", x -> str(x, "TerminalID").equals(str(t, "TerminalID")));
		all.sort(Comparator.comparing(x -> str(x, "TransactionDateTime")));
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject x : all) {
			LocalDateTime time = LocalDateTime.parse(str(x, "TransactionDateTime"));
			if ((calendar ? time.toLocalDate() : time.toLocalTime().isBefore(CUTOFF) ? time.toLocalDate() : time.toLocalDate().plusDays(1)).equals(d))
				rows.add(row("TranDtTimFormatted", TIME.format(time), "TransactionType", x.get("TransactionType"), "Pan", x.get("PAN"),
						"SequenceNumber", x.get("SequenceNumber"), "FinalDescription", x.get("Response"), "AmountDispensed", x.get("AmountDispensed"),
						"AmountSurcharged", x.get("AmountSurcharged"), "AmountReversed", x.get("AmountReversed")));
		}
		return List.of(new Table("TerminalTransStatus", List.of(row("TerminalID", t.get("TerminalID"), "LastTransDateAndTime",
				all.isEmpty() ? "" : TIME.format(LocalDateTime.parse(str(all.get(all.size() - 1), "TransactionDateTime")))))),
				new Table("TransactionDetails", rows));
	}

	/** The terminal's disputes (disputes: TerminalID → disputes). */
	private static List<JsonObject> disputeList(Call c, JsonObject t) {
		List<JsonObject> l = new ArrayList<>();
		if (rec(c, "disputes", t) != null)
			rec(c, "disputes", t).getAsJsonArray().forEach(e -> l.add(e.getAsJsonObject()));
		return l;
	}

	static boolean disputePending(Call c, JsonObject t) {
		return disputeList(c, t).stream().anyMatch(d -> str(d, "Status").equals("Pending"));
	}

	private static LinkedHashMap<String, Object> dispute(JsonObject d) {
		return row("messageNumber", d.get("messageNumber"), "networkAdjustmentID", d.get("networkAdjustmentID"),
				"tranDtTimString", TIME.format(LocalDateTime.parse(str(d, "TranDateTime"))), "gatewayNetwork", d.get("gatewayNetwork"),
				"reasonDescription", d.get("reasonDescription"), "PAN", d.get("PAN"), "sequenceNumber", d.get("sequenceNumber"), "AmtReq", d.get("AmtReq"),
				"lastDayToRepresentString", day(str(d, "LastDayToRepresent")));
	}

	/** The terminal's disputes of transactions in the month and year asked for. */
	private static List<Table> disputes(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject d : disputeList(c, t)) {
			LocalDateTime time = LocalDateTime.parse(str(d, "TranDateTime"));
			if (String.valueOf(time.getMonthValue()).equals(c.param("month")) && String.valueOf(time.getYear()).equals(c.param("year"))) {
				rows.add(dispute(d));
				rows.get(rows.size() - 1).put("amountVarience", d.get("amountVariance"));
			}
		}
		return List.of(new Table("PendingDisputes", rows));
	}

	/** The details of the terminal's alerts (the overview's TerminalAlerts): offline, low cash, settlement changes, pending disputes. */
	private static List<Table> alerts(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		List<Table> tables = new ArrayList<>();
		// the stand-in's clock: the latest communication of any terminal
		LocalDateTime last = LocalDateTime.parse(str(t, "LastCommunication")), now = last;
		for (JsonObject x : Reports.records(c, "terminals", x -> true))
			now = now.isBefore(LocalDateTime.parse(str(x, "LastCommunication"))) ? LocalDateTime.parse(str(x, "LastCommunication")) : now;
		if (!t.get("Online").getAsBoolean())
			tables.add(new Table("Offline", List.of(row("description", "No communication since " + TIME.format(last), "timeOffline", Duration.between(last, now).toHours()))));
		if (t.get("Balance").getAsDouble() < 1000)
			tables.add(new Table("LowOnCash", List.of(row("currentBalance", t.get("Balance")))));
		JsonElement changes = rec(c, "settlementChanges", t);
		if (changes != null) {
			int cash = 0;
			String latest = "";
			for (JsonElement e : changes.getAsJsonArray()) {
				cash += str(e.getAsJsonObject(), "Type").equals("Cash") ? 1 : 0;
				latest = str(e.getAsJsonObject(), "Date").compareTo(latest) > 0 ? str(e.getAsJsonObject(), "Date") : latest;
			}
			tables.add(new Table("SettlementChange", List.of(row("currentSurchargeFee", c.store.getAsJsonObject("locatorSurcharges").get(str(t, "TerminalID")),
					"cashSettlementChangeCount", cash, "surchargeSettlementChangeCount", changes.getAsJsonArray().size() - cash,
					"latestSettlementChangeString", TIME.format(LocalDateTime.parse(latest))))));
		}
		List<LinkedHashMap<String, Object>> pending = new ArrayList<>();
		for (JsonObject d : disputeList(c, t))
			if (str(d, "Status").equals("Pending")) {
				pending.add(dispute(d));
				pending.get(pending.size() - 1).put("amountVariance", d.get("amountVariance"));
			}
		tables.add(new Table("PendingDispute", pending));
		return tables;
	}
}
