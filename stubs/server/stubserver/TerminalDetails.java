// TMS backend stand-in: a terminal's cash management, settlement, configuration, transactions, disputes and alert details.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

class TerminalDetails {

	private static final DateTimeFormatter LONG_TIME = DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a", Locale.US);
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

	/** The business date of a transaction's time. */
	static LocalDate businessDate(LocalDateTime time) {
		return time.toLocalTime().isBefore(CUTOFF) ? time.toLocalDate() : time.toLocalDate().plusDays(1);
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
		records(c, "cashManagement", t).forEach(e -> list.add(e.getAsJsonObject()));
		list.sort(Comparator.comparing((JsonObject l) -> str(l, "LoadDateTime")).reversed());
		for (JsonObject l : list) {
			JsonObject type = c.server.find("cashLoadTypes", "TypeID", str(l, "TypeID"));
			double load = l.get("LoadAmount").getAsDouble();
			loads.add(row("Type", type.get("TypeDesc"), "tranDtTimString", TIME.format(LocalDateTime.parse(str(l, "LoadDateTime"))),
					"StmpAmt", l.get("PreviousBalance"), "LoadAmount", load,
					"PassAmt", type.get("Replaces").getAsBoolean() ? load : l.get("PreviousBalance").getAsDouble() + load));
		}
		return List.of(new Table("CashManageStatus", List.of(row("CurrentBalance", t.get("Balance"), "NumOfCassettes", TerminalEdit.denominations(c, t).size()))),
				new Table("CashManageTypeList", types), new Table("CashManageDetails", loads));
	}

	/** Records a load if each cassette's amount is a whole number of its notes; the terminal's balance becomes the new one. */
	private static List<Table> insertCashLoad(Call c) throws Exception {
		if (c.server.user("AuthToken", c.param("apiToken")) != c.user)
			throw new Exception("Invalid API token");
		JsonObject t = Terminals.terminal(c, c.param("terminalID")), type = c.server.find("cashLoadTypes", "TypeID", c.param("loadTypeID"));
		JsonArray notes = TerminalEdit.denominations(c, t);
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
			records(c, "cashManagement", t).add(load);
			t.addProperty("Balance", type.get("Replaces").getAsBoolean() ? total : t.get("Balance").getAsDouble() + total);
		}
		return result(error.isEmpty(), error);
	}

	/** The terminal's vault cash account, since VaultCash's dates, and the surcharge splits (settlement: TerminalID → VaultCash, Splits); none without a record. */
	private static List<Table> settlement(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c, c.param("terminalID")), s = rec(c, "settlement", t);
		if (s == null)
			return List.of();
		JsonObject v = s.getAsJsonObject("VaultCash"), a = TerminalEdit.vaultAccount(c, t);
		List<LinkedHashMap<String, Object>> splits = new ArrayList<>();
		for (JsonElement e : s.getAsJsonArray("Splits")) {
			JsonObject p = e.getAsJsonObject();
			splits.add(row("AccountName", p.get("AccountName"), "ABA", p.get("ABA"), "AccountNumber", p.get("AccountNumber"), "Amount", p.get("Amount"),
					"Percentage", p.get("Percentage"), "DispSettleFreq", p.get("SettleFreq"), "StartDateString", day(str(p, "StartDate")),
					"StopDateString", day(str(p, "StopDate")), "StatusDesc", p.get("Status"), "IsDefaultSplit", p.get("IsDefault")));
		}
		return List.of(new Table("VaultCash", List.of(row("AccountName", a.get("FinalAccountName"), "ABA", a.get("ABA"), "AccountNumber", a.get("AccountNumber"),
				"StartDateString", day(str(v, "StartDate")), "StopDateString", day(str(v, "StopDate")), "StatusDesc", a.get("StatusName")))),
				new Table("SurchargeSplits", splits));
	}

	/** Make, model, surcharge, cassette denominations, bound keys and phones, and the platform's table (configuration: TerminalID → record). */
	private static List<Table> configuration(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c), o = rec(c, "overview", t), f = rec(c, "configuration", t);
		if (f == null)
			return List.of();
		LinkedHashMap<String, Object> details = row("MakeName", t.get("Make"), "ModelName", t.get("Model"),
				"FinalSurchargeDesc", TerminalEdit.surcharge(c, t), "CreditMarkup", o.get("CreditMarkup"));
		JsonArray notes = TerminalEdit.denominations(c, t);
		for (int i = 1; i <= 8; i++)
			details.put("CassDenom" + i, i <= notes.size() ? notes.get(i - 1) : 0);
		for (JsonObject r : Arrays.asList((JsonObject) rec(c, "masterKeys", t), f))
			for (String k : List.of("SerialNumber1", "SerialNumber2", "CheckDigit", "Phone1", "Phone2"))
				if (r != null && r.has(k))
					details.put(k, r.get(k));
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
		List<JsonObject> all = Reports.transactions(c, str(t, "TerminalID"));
		Collections.reverse(all);
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject x : all) {
			LocalDateTime time = LocalDateTime.parse(str(x, "TransactionDateTime"));
			if ((calendar ? time.toLocalDate() : businessDate(time)).equals(d))
				rows.add(row("TranDtTimFormatted", TIME.format(time), "TransactionType", x.get("TransactionType"), "Pan", x.get("PAN"),
						"SequenceNumber", x.get("SequenceNumber"), "FinalDescription", x.get("Response"), "AmountDispensed", x.get("AmountDispensed"),
						"AmountSurcharged", x.get("AmountSurcharged"), "AmountReversed", x.get("AmountReversed")));
		}
		return List.of(new Table("TerminalTransStatus", List.of(row("TerminalID", t.get("TerminalID"), "LastTransDateAndTime",
				all.isEmpty() ? "" : TIME.format(LocalDateTime.parse(str(all.get(all.size() - 1), "TransactionDateTime")))))),
				new Table("TransactionDetails", rows));
	}

	/** The terminal's disputes (disputes: TerminalID → disputes) of transactions in the month and year asked for. */
	private static List<Table> disputes(Call c) throws Exception {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonElement e : records(c, "disputes", Terminals.terminal(c))) {
			LocalDateTime time = LocalDateTime.parse(str(e.getAsJsonObject(), "TranDateTime"));
			if (String.valueOf(time.getMonthValue()).equals(c.param("month")) && String.valueOf(time.getYear()).equals(c.param("year")))
				rows.add(Alerts.dispute(e.getAsJsonObject(), "amountVarience"));
		}
		return List.of(new Table("PendingDisputes", rows));
	}

	/** The details of the terminal's alerts (the overview's TerminalAlerts): offline, low cash, settlement changes, pending disputes. */
	private static List<Table> alerts(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		List<Table> tables = new ArrayList<>();
		if (Terminals.offline(t))
			tables.add(new Table("Offline", List.of(row("description", "No communication since " + TIME.format(Terminals.last(t)), "timeOffline", Terminals.hours(c, t)))));
		if (Terminals.lowCash(t))
			tables.add(new Table("LowOnCash", List.of(row("currentBalance", t.get("Balance")))));
		JsonArray changes = rec(c, "settlementChanges", t);
		if (changes != null) {
			LinkedHashMap<String, Object> row = row("currentSurchargeFee", StubServer.<JsonObject>rec(c, "generalInfo", t).get("FinalSurchargeAmt"));
			row.putAll(Alerts.changes(changes, "cashSettlementChangeCount", "surchargeSettlementChangeCount", "latestSettlementChangeString"));
			tables.add(new Table("SettlementChange", List.of(row)));
		}
		List<LinkedHashMap<String, Object>> pending = new ArrayList<>();
		for (JsonObject d : Alerts.pending(c, t))
			pending.add(Alerts.dispute(d, "amountVariance"));
		tables.add(new Table("PendingDispute", pending));
		return tables;
	}
}
