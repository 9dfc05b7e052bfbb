// TMS backend stand-in: the reports (ACH summary, transaction summary, terminal status, recent transactions).
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

class Reports {

	private static final int RECENT = 5;

	static void register() {
		soap("GetFilteredACHList", true, Reports::achList);
		soap("GetACHSummaryReport", true, Reports::achSummary);
		soap("GetTerminalTransactionSummaryReport", true, Reports::transactionSummary);
		soap("GetTerminalStatusReportSetupData", true, Reports::setupData);
		soap("GetTerminalStatusReport", true, Reports::status);
		soap("GetTerminalRecentTransactions", true, Reports::recent);
	}

	private static LocalDate day(Call c, String name) throws Exception {
		try {
			return LocalDate.parse(c.param(name), LONG_DAY);
		} catch (Exception e) {
			throw new Exception("Invalid date: " + c.param(name));
		}
	}

	/** The terminal's transactions, newest first. */
	static List<JsonObject> transactions(Call c, String terminalID) {
		List<JsonObject> list = records(c, "transactions", t -> str(t, "TerminalID").equals(terminalID));
		list.sort(Comparator.comparing((JsonObject t) -> str(t, "TransactionDateTime")).reversed());
		return list;
	}

	/** The user's ACH accounts whose id or name holds the search text. */
	private static List<Table> achList(Call c) {
		String text = c.param("searchText").toLowerCase();
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject a : records(c, "achAccounts", a -> Terminals.visible(c, a)
				&& (str(a, "AccountID") + " " + str(a, "DisplayAccountName")).toLowerCase().contains(text)))
			rows.add(row("AccountID", a.get("AccountID"), "DisplayAccountName", a.get("DisplayAccountName")));
		return List.of(new Table("ACHAccounts", rows.subList(0, Math.min(rows.size(), Integer.parseInt(c.param("numOfResults"))))));
	}

	/** The entries of an ACH account on a day, each with its total. */
	private static List<Table> achSummary(Call c) throws Exception {
		JsonObject a = c.server.find("achAccounts", "AccountID", c.param("accountID"));
		if (a == null || !Terminals.visible(c, a))
			throw new Exception("ACH account " + c.param("accountID") + " not found");
		String date = day(c, "summaryDate").toString();
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject e : records(c, "achEntries", e -> str(e, "AccountID").equals(str(a, "AccountID")) && str(e, "Date").equals(date)))
			rows.add(row("AccountName", e.get("AccountName"), "ABA", e.get("ABA"), "AccountNumber", e.get("AccountNumber"), "Cash", e.get("Cash"),
					"Surcharge", e.get("Surcharge"), "Total", e.get("Cash").getAsDouble() + e.get("Surcharge").getAsDouble()));
		return List.of(new Table("ACHSummary", rows));
	}

	/** The counts and sums of transactions: approved withdrawals (and of them the surcharged), other approved, denied, reversed, all. */
	record Sums(int appWD, int schgWD, int appOther, int denied, int reversed, int total, double dispensed, double surcharged) {

		static Sums of(List<JsonObject> trans) {
			int appWD = 0, schgWD = 0, appOther = 0, denied = 0, reversed = 0;
			double dispensed = 0, surcharged = 0;
			for (JsonObject x : trans) {
				String r = str(x, "Response");
				boolean wd = str(x, "TransactionType").equals("Withdrawal"), ok = r.equals("Approved");
				appWD += ok && wd ? 1 : 0;
				schgWD += ok && wd && x.get("AmountSurcharged").getAsDouble() > 0 ? 1 : 0;
				appOther += ok && !wd ? 1 : 0;
				denied += r.equals("Denied") ? 1 : 0;
				reversed += r.equals("Reversed") ? 1 : 0;
				dispensed += x.get("AmountDispensed").getAsDouble();
				surcharged += x.get("AmountSurcharged").getAsDouble();
			}
			return new Sums(appWD, schgWD, appOther, denied, reversed, trans.size(), dispensed, surcharged);
		}
	}

	/** The counts and sums of a terminal's transactions from the start to the stop day. */
	private static List<Table> transactionSummary(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c, c.param("terminalID"));
		String start = day(c, "startDate").toString(), stop = day(c, "stopDate").toString();
		if (start.compareTo(stop) > 0)
			throw new Exception("The start date must not be after the stop date");
		List<JsonObject> trans = new ArrayList<>();
		for (JsonObject x : transactions(c, str(t, "TerminalID"))) {
			String d = str(x, "TransactionDateTime").substring(0, 10);
			if (d.compareTo(start) >= 0 && d.compareTo(stop) <= 0)
				trans.add(x);
		}
		Sums s = Sums.of(trans);
		return table("TransactionSummary", row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"),
				"totalAppWD", s.appWD(), "totalSchgedWD", s.schgWD(), "totalAppOther", s.appOther(), "totalDenied", s.denied(), "Reversed", s.reversed(),
				"totalTranactions", s.total(), "totalDispensed", s.dispensed(), "totalSurcharged", s.surcharged()));
	}

	/** The days the terminal's balance lasts at the rate it dispensed over the days of its transactions; NaN when it dispensed nothing. */
	static double daysUntilCashLoad(Call c, JsonObject t) {
		List<JsonObject> trans = transactions(c, str(t, "TerminalID"));
		double dispensed = 0;
		for (JsonObject x : trans)
			dispensed += x.get("AmountDispensed").getAsDouble();
		long days = trans.isEmpty() ? 1 : LocalDate.parse(str(trans.get(0), "TransactionDateTime").substring(0, 10)).toEpochDay()
				- LocalDate.parse(str(trans.get(trans.size() - 1), "TransactionDateTime").substring(0, 10)).toEpochDay() + 1;
		return dispensed == 0 ? Double.NaN : t.get("Balance").getAsDouble() / (dispensed / days);
	}

	/** The user's partners (all of them for partner 0). */
	static Table partners(Call c) {
		List<LinkedHashMap<String, Object>> partners = new ArrayList<>();
		for (JsonObject p : records(c, "partners", p -> Terminals.visible(c, p)))
			partners.add(row("PartnerID", p.get("PartnerID"), "BusinessName", p.get("PartnerName")));
		return new Table("MyPartnersList", partners);
	}

	/** The user's partners and their reporting groups. */
	static List<Table> setupData(Call c) {
		List<LinkedHashMap<String, Object>> groups = new ArrayList<>();
		for (JsonObject g : records(c, "reportingGroups", g -> Terminals.visible(c, g)))
			groups.add(row("terminalReportGroupID", g.get("ReportingGroupID"), "groupName", g.get("Name")));
		return List.of(partners(c), new Table("MyReportingGroupsList", groups));
	}

	/** A page of the user's terminals (filtered by partner and reporting group) in the sort order asked for. */
	private static List<Table> status(Call c) {
		List<JsonObject> list = records(c, "terminals", t -> Terminals.visible(c, t) && Locators.passes(c, t));
		String[] sort = c.param("sortOption").split(" ");
		if (sort.length == 2) {
			Comparator<JsonObject> by = sort[0].equals("CashBalance") ? Comparator.comparingDouble(t -> t.get("Balance").getAsDouble())
					: Comparator.comparing(t -> str(t, sort[0]));
			list.sort(sort[1].equals("DESC") ? by.reversed() : by);
		}
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject t : page(c, list)) {
			List<JsonObject> trans = transactions(c, str(t, "TerminalID"));
			double days = daysUntilCashLoad(c, t);
			rows.add(row("terminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"),
					"cashBalanceString", String.format(Locale.US, "$%,.2f", t.get("Balance").getAsDouble()),
					"daysUntilCashLoadString", Double.isNaN(days) ? "N/A" : String.valueOf((long) days),
					"lastTransactionDateTimeString", trans.isEmpty() ? "" : str(trans.get(0), "TransactionDateTime").replace('T', ' '),
					"lastCommTimeString", str(t, "LastCommunication").replace('T', ' ')));
		}
		return List.of(new Table("TerminalStatusReport", rows));
	}

	/** The latest transactions of a terminal, newest first. */
	private static List<Table> recent(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		List<JsonObject> trans = transactions(c, str(t, "TerminalID"));
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject x : trans.subList(0, Math.min(RECENT, trans.size())))
			rows.add(row("TransactionDateTime", x.get("TransactionDateTime"), "TransactionType", x.get("TransactionType"), "PAN", x.get("PAN"),
					"SequenceNumber", x.get("SequenceNumber"), "Response", x.get("Response"), "AmountDispensed", x.get("AmountDispensed"),
					"PANEntryMethod", x.get("PANEntryMethod")));
		return List.of(new Table("TerminalTransStatus", List.of(row("TerminalID", t.get("TerminalID"),
				"LastTransDateAndTime", trans.isEmpty() ? "" : trans.get(0).get("TransactionDateTime")))), new Table("TransactionDetails", rows));
	}
}
