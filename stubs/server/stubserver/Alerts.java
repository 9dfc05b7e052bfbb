// TMS backend stand-in: alerts (the kinds a user may see, their counts and paged lists), pending disputes and their representment.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

class Alerts {

	/** A terminal silent for this many hours is inactive. */
	private static final long INACTIVE_HOURS = 12;

	static void register() {
		soap("GetAllowedAlertsForUser", true, Alerts::allowed);
		kind("GetOfflineTerminalAlertCounts", "GetOfflineTerminalsPaged", c -> each(c, null, (t, r) -> !Terminals.offline(t) ? null
				: row("TerminalID", t.get("TerminalID"), "description", str(t, "LocationName") + ". Last communication " + TIME.format(Terminals.last(t)),
						"diffHour", Terminals.hours(c, t))));
		kind("GetInactiveAlertCounts", "GetInactiveTerminalsPaged", c -> each(c, null, (t, r) -> Terminals.hours(c, t) < INACTIVE_HOURS ? null
				: row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "hourInactive", Terminals.hours(c, t))));
		kind("GetLowCashAlertCounts", "GetLowBalanceAlertsPaged", c -> each(c, null, (t, r) -> !Terminals.lowCash(t) ? null
				: row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "CashAdj", t.get("Balance"))));
		kind("GetExpiringContractAlertCounts", "GetExpiringContractsPaged", c -> each(c, "expiringContracts", (t, r) ->
				row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "terminationDateString", DAY.format(LocalDate.parse(r.getAsString())))));
		kind("GetIncompleteTerminalAlertCounts", "GetIncompleteTerminalsPaged", c -> each(c, "incompleteTerminals", (t, r) ->
				row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "StatusName", r.getAsJsonObject().get("StatusName"),
						"diffDay", ChronoUnit.DAYS.between(Terminals.now(c).toLocalDate(), LocalDate.parse(str(r.getAsJsonObject(), "DueDate"))))));
		kind("GetSettlementChangeAlertCounts", "GetSettlementChangesPaged", c -> each(c, "settlementChanges", (t, r) -> {
			LinkedHashMap<String, Object> row = row("TerminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"));
			row.putAll(changes(r.getAsJsonArray(), "CashSettlementChanges", "SurchargeSplitChanges", "latestUpdateString"));
			return row;
		}));
		kind("GetUnsettledFundsAlertCounts", "GetUnsettledFundsPaged", c -> each(c, "unsettledFunds", (t, r) ->
				row("terminalID", t.get("TerminalID"), "LocationName", t.get("LocationName"), "cash", r.getAsJsonObject().get("Cash"), "surcharge",
						r.getAsJsonObject().get("Surcharge"), "daysUnsettled", ChronoUnit.DAYS.between(LocalDate.parse(str(r.getAsJsonObject(), "Since")), Terminals.now(c).toLocalDate()))));
		kind("GetACHReturnAlertCounts", "GetACHReturnsPaged", Alerts::achReturns);
		kind("GetPendingDisputeAlertCounts", "GetPendingDisputesPaged", c -> {
			List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
			for (JsonObject t : terminals(c))
				for (JsonObject d : pending(c, t)) {
					rows.add(row("termID", t.get("TerminalID"), "LocationName", t.get("LocationName")));
					rows.get(rows.size() - 1).putAll(dispute(d, "amountVarience"));
				}
			return rows;
		});
		soap("SendPendingDisputeEmail", true, Alerts::represent);
	}

	/** A kind of alert: its count (for the userID parameter) and its rows page by page (pageNumber from 1, numOfResults a page). */
	private static void kind(String counts, String paged, Function<Call, List<LinkedHashMap<String, Object>>> rows) {
		soap(counts, true, c -> table("Table", row("Alerts", rows.apply(self(c)).size())));
		soap(paged, true, c -> List.of(new Table("Table", page(c, rows.apply(c)))));
	}

	/** The alert kinds the user may see (alertsAllowed: UserID → AlertIDs), with their names. */
	private static List<Table> allowed(Call c) throws Exception {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		JsonElement ids = c.store.getAsJsonObject("alertsAllowed").get(str(self(c).user, "UserID"));
		for (JsonElement id : ids == null ? new JsonArray() : ids.getAsJsonArray())
			rows.add(row("AlertID", id, "AlertName", c.store.getAsJsonObject("alertNames").get(id.getAsString())));
		return List.of(new Table("Table", rows));
	}

	private static List<JsonObject> terminals(Call c) {
		return records(c, "terminals", t -> Terminals.visible(c, t));
	}

	/** The rows the function makes of the user's terminals and their records under the key (the terminal itself without a key); null makes none. */
	private static List<LinkedHashMap<String, Object>> each(Call c, String key, BiFunction<JsonObject, JsonElement, LinkedHashMap<String, Object>> f) {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject t : terminals(c)) {
			JsonElement r = key == null ? t : rec(c, key, t);
			LinkedHashMap<String, Object> row = r == null ? null : f.apply(t, r);
			if (row != null)
				rows.add(row);
		}
		return rows;
	}

	/** The returned ACH debits of the user's partner (achReturns: PartnerID → returns), every partner's for partner 0. */
	private static List<LinkedHashMap<String, Object>> achReturns(Call c) {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject p : records(c, "partners", p -> Terminals.visible(c, p)))
			if (c.store.getAsJsonObject("achReturns").has(str(p, "PartnerID")))
				for (JsonElement e : c.store.getAsJsonObject("achReturns").getAsJsonArray(str(p, "PartnerID"))) {
					JsonObject a = e.getAsJsonObject();
					rows.add(row("BusinessName", p.get("PartnerName"), "AccountName", a.get("AccountName"),
							"ABA", a.get("ABA"), "MaskedAccountNumber", "******" + str(a, "AccountNumber").substring(str(a, "AccountNumber").length() - 4),
							"returnDateString", DAY.format(LocalDate.parse(str(a, "ReturnDate"))), "reason", a.get("Reason"), "amount", a.get("Amount")));
				}
		return rows;
	}

	/** The counts of a terminal's cash and surcharge settlement changes and the time of the latest, under the names the screen reads. */
	static LinkedHashMap<String, Object> changes(JsonArray changes, String cash, String surcharge, String latest) {
		int n = 0;
		LocalDateTime last = LocalDateTime.MIN;
		for (JsonElement e : changes) {
			n += str(e.getAsJsonObject(), "Type").equals("Cash") ? 1 : 0;
			LocalDateTime d = LocalDateTime.parse(str(e.getAsJsonObject(), "Date"));
			last = d.isAfter(last) ? d : last;
		}
		return row(cash, n, surcharge, changes.size() - n, latest, TIME.format(last));
	}

	/** The terminal's disputes (disputes: TerminalID → disputes) still pending. */
	static List<JsonObject> pending(Call c, JsonObject t) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : records(c, "disputes", t))
			if (str(e.getAsJsonObject(), "Status").equals("Pending"))
				l.add(e.getAsJsonObject());
		return l;
	}

	/** A dispute's columns, its amount variance under the name the screen reads. */
	static LinkedHashMap<String, Object> dispute(JsonObject d, String variance) {
		return row("messageNumber", d.get("messageNumber"), "networkAdjustmentID", d.get("networkAdjustmentID"),
				"tranDtTimString", TIME.format(LocalDateTime.parse(str(d, "TranDateTime"))), "gatewayNetwork", d.get("gatewayNetwork"),
				"reasonDescription", d.get("reasonDescription"), "PAN", d.get("PAN"), "sequenceNumber", d.get("sequenceNumber"), "AmtReq", d.get("AmtReq"),
				variance, d.get("amountVariance"), "lastDayToRepresentString", DAY.format(LocalDate.parse(str(d, "LastDayToRepresent"))));
	}

	/** Records the representment of a pending dispute with its note, CC address and pictures, and marks the dispute represented. */
	private static List<Table> represent(Call c) throws Exception {
		JsonObject d = null;
		for (JsonObject t : terminals(self(c)))
			for (JsonObject p : pending(c, t))
				if (str(p, "networkAdjustmentID").equals(c.param("adjustmentID")) && str(p, "messageNumber").equals(c.param("messageNumber")))
					d = p;
		String error = d == null ? "This dispute is not pending." : c.param("note").isBlank() ? "Please enter a note." : "";
		if (error.isEmpty()) {
			JsonObject sent = new JsonObject();
			JsonArray images = new JsonArray();
			for (int i = 1; i <= 3; i++)
				if (!c.param("base64ImageString" + i).equals("(null)"))
					images.add(c.param("base64ImageString" + i));
			sent.add("DisputeID", d.get("DisputeID"));
			sent.add("UserID", c.user.get("UserID"));
			sent.addProperty("EmailCC", c.param("emailCC").equals("(null)") ? "" : c.param("emailCC"));
			sent.addProperty("Note", c.param("note"));
			sent.add("Images", images);
			if (!c.store.has("representments"))
				c.store.add("representments", new JsonArray());
			c.store.getAsJsonArray("representments").add(sent);
			d.addProperty("Status", "Represented");
		}
		return result(error.isEmpty(), error);
	}
}
