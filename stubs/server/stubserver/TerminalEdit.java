// TMS backend stand-in: terminal general information (view, edit, add), cloning, master keys and the partner hierarchy.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

class TerminalEdit {

	static void register() {
		soap("GetTerminalGeneralInfoDetails", true, TerminalEdit::generalInfo);
		soap("UpdateTerminalWithTableVersion", true, c -> {
			save(c, Terminals.terminal(c, c.param("terminalID")));
			return result(true, "");
		});
		soap("InsertNewTerminalWithTableVersion", true, TerminalEdit::insert);
		soap("GetCloneTerminalData", true, TerminalEdit::cloneData);
		soap("CloneTerminalWithDeviceType", true, TerminalEdit::cloneTerminal);
		soap("GetMasterKeyData", true, c -> table("MasterKeyInfo", keys(c)));
		soap("BindNewMasterKey", true, TerminalEdit::bind);
		soap("GetPartnerHierarchy", true, TerminalEdit::hierarchy);
	}

	/** The terminal's cassette denominations (its general information's CassDenom, written by the general information save). */
	static JsonArray denominations(Call c, JsonObject t) {
		return rec(c, "generalInfo", t).getAsJsonObject().getAsJsonArray("CassDenom");
	}

	/** The terminal's vault cash account (vaultAccounts) of its general information. */
	static JsonObject vaultAccount(Call c, JsonObject t) {
		return c.server.find("vaultAccounts", "AccountID", str(rec(c, "generalInfo", t), "VaultAccountID"));
	}

	/** The rows of a list of generalInfoLists (LocationsList, StatesList, CommTypeList, TermStatusesList, TerminalMakeModels). */
	private static List<LinkedHashMap<String, Object>> list(Call c, String name) {
		return rows(c.store.getAsJsonObject("generalInfoLists").getAsJsonArray(name));
	}

	private static JsonObject item(Call c, String name, String key, String value) {
		for (JsonElement e : c.store.getAsJsonObject("generalInfoLists").getAsJsonArray(name))
			if (str(e.getAsJsonObject(), key).equals(value))
				return e.getAsJsonObject();
		return new JsonObject();
	}

	/** The partner and the partners above it (partnerParents: PartnerID → its parent's), from the top down. */
	private static List<Table> hierarchy(Call c) {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (String id = c.param("partnerID"); !id.isEmpty(); id = str(c.store.getAsJsonObject("partnerParents"), id)) {
			JsonObject p = c.server.find("partners", "PartnerID", id);
			rows.add(0, row("PartnerID", p.get("PartnerID"), "BusinessName", p.get("PartnerName")));
		}
		return List.of(new Table("Table", rows));
	}

	private static List<Table> generalInfo(Call c) throws Exception {
		List<Table> tables = new ArrayList<>(List.of(Reports.partners(c)));
		for (String name : c.store.getAsJsonObject("generalInfoLists").keySet())
			tables.add(new Table(name, list(c, name)));
		if (Boolean.parseBoolean(c.param("isNewTerminal")))
			return tables;
		JsonObject t = Terminals.terminal(c), o = rec(c, "overview", t), g = rec(c, "generalInfo", t);
		LinkedHashMap<String, Object> d = row("PartnerID", t.get("PartnerID"), "LocationName", t.get("LocationName"), "AddressLine1", t.get("Address"),
				"AddressLine2", o.get("AddressLine2"), "City", t.get("City"), "StateCode", t.get("State"), "PostalCode", t.get("Zip"),
				"PhoneNumber", o.get("PhoneNumber"), "ModelID", o.get("ModelID"), "EMVReady", o.get("EMVReady"),
				"Status", item(c, "TermStatusesList", "StatusName", str(o, "StatusName")).get("Status"), "AutoCashLoad", str(o, "AutoCashLoad").equals("Enabled"));
		for (String k : o.keySet())
			if (k.startsWith("CreditMarkup"))
				d.put(k, o.get(k));
		d.putAll(primitives(g));
		JsonArray denominations = denominations(c, t);
		for (int i = 1; i <= 8; i++) {
			d.put("CassCont" + i, i <= denominations.size() ? 1 : 0);
			d.put("CassDenom" + i, i <= denominations.size() ? denominations.get(i - 1) : 0);
		}
		tables.add(new Table("TerminalDetails", List.of(d)));
		return tables;
	}

	private static void put(Call c, JsonObject o, String... keysAndParams) {
		for (int i = 0; i < keysAndParams.length; i += 2)
			o.addProperty(keysAndParams[i], c.param(keysAndParams[i + 1]));
	}

	/** Writes the general information form into the terminal, its overview and its general information records. */
	private static void save(Call c, JsonObject t) {
		JsonObject o = rec(c, "overview", t), g = rec(c, "generalInfo", t);
		put(c, t, "LocationName", "locationName", "Address", "addressLine1", "City", "city", "State", "stateCode", "Zip", "postalCode");
		put(c, o, "AddressLine2", "addressLine2", "PhoneNumber", "phoneNumber", "ModelID", "terminalModelID", "EMVReady", "EMVReady", "CreditMarkup", "creditMarkup");
		put(c, g, "locationTypeID", "locationTypeID", "ConnID", "communicationTypeID", "machineSerialNumber", "machineSerialNumber",
				"veppSerialNumber", "VEPPserialNumber", "softwareVersion", "softwareVersion", "firmwareVersion", "firmwareVersion", "tableVersion", "tableVersion",
				"termDayClose", "terminalInitiatesDayClose", "SurchargeAmtOptionSelected", "useSurchargeAmount", "UseGreaterOptionSelected", "useGreaterSelected",
				"FinalSurchargeAmt", "surchargeFee", "FinalSurchargePercentage", "percentageAmt");
		String[] makeModel = str(item(c, "TerminalMakeModels", "ModelID", c.param("terminalModelID")), "MakeModel").split(" - ");
		if (makeModel.length == 2) {
			t.addProperty("Make", makeModel[0]);
			t.addProperty("Model", makeModel[1]);
		}
		JsonArray point = c.store.getAsJsonObject("zipCodes").getAsJsonArray(c.param("postalCode"));
		if (point != null) {
			t.add("Latitude", point.get(0));
			t.add("Longitude", point.get(1));
		}
		o.addProperty("StatusName", str(item(c, "TermStatusesList", "Status", c.param("statusID")), "StatusName"));
		o.addProperty("AutoCashLoad", Boolean.parseBoolean(c.param("autoRecordCashLoad")) ? "Enabled" : "Disabled");
		String[] markups = { "CreditMarkupPercent", "creditMarkupPercent", "CreditMarkupMinimum", "creditMarkupMin", "CreditMarkupMaximum", "creditMarkupMax" };
		for (int i = 0; i < markups.length; i += 2)
			if (c.param(markups[i + 1]).equals("-1"))
				o.remove(markups[i]);
			else
				o.addProperty(markups[i], c.param(markups[i + 1]));
		JsonArray denominations = new JsonArray();
		for (int i = 1; i <= Integer.parseInt(c.param("cassetteCount")); i++)
			denominations.add(Integer.parseInt(c.param("cass" + i + "Amt")));
		g.add("CassDenom", denominations);
	}

	/** The terminal's surcharge as the overview and configuration describe it, from its general information (the one record General info saves). */
	static String surcharge(Call c, JsonObject t) {
		JsonObject g = rec(c, "generalInfo", t);
		double amount = g.get("FinalSurchargeAmt").getAsDouble();
		return g.get("SurchargeAmtOptionSelected").getAsBoolean() ? String.format(Locale.US, "$%.2f", amount)
				: String.format(Locale.US, "$%.2f or %.2f%% %s", amount, g.get("FinalSurchargePercentage").getAsDouble(),
						g.get("UseGreaterOptionSelected").getAsBoolean() ? "Greater" : "Lesser");
	}

	/** Takes the next id of the partner's sequence (terminalIdSequence: PartnerID → next id); null when that id is in use already. */
	private static String nextID(Call c, String partnerID) {
		JsonObject sequence = c.store.getAsJsonObject("terminalIdSequence");
		String id = str(sequence, partnerID);
		if (c.server.find("terminals", "TerminalID", id) != null)
			return null;
		sequence.addProperty(partnerID, id.substring(0, 2) + (Integer.parseInt(id.substring(2)) + 1));
		return id;
	}

	/** Adds a terminal of this id made of its records: not communicated with, no cash, no transactions, keys not bound yet. */
	private static void add(Call c, String id, JsonObject t, JsonObject o, JsonObject g) {
		t.addProperty("TerminalID", id);
		t.addProperty("Balance", 0.0);
		t.addProperty("Online", false);
		t.addProperty("LastCommunication", Terminals.now(c).toString());
		JsonObject keys = new JsonObject();
		keys.addProperty("InstNbr", "0");
		c.store.getAsJsonArray("terminals").add(t);
		c.store.getAsJsonObject("overview").add(id, o);
		c.store.getAsJsonObject("generalInfo").add(id, g);
		c.store.getAsJsonObject("masterKeys").add(id, keys);
	}

	private static List<Table> insert(Call c) {
		String id = nextID(c, c.param("partnerID"));
		if (id == null)
			return result(false, "Terminal ID " + str(c.store.getAsJsonObject("terminalIdSequence"), c.param("partnerID")) + " is already in use.");
		JsonObject t = new JsonObject(), o = new JsonObject(), g = new JsonObject();
		t.addProperty("PartnerID", Integer.parseInt(c.param("partnerID")));
		t.add("ReportingGroupID", c.server.find("reportingGroups", "PartnerID", c.param("partnerID")).get("ReportingGroupID"));
		t.addProperty("Latitude", 0.0);
		t.addProperty("Longitude", 0.0);
		o.addProperty("DFP", "Disabled");
		g.addProperty("DeviceTypeID", 1);
		g.addProperty("TR31Status", false);
		g.add("VaultAccountID", c.server.find("vaultAccounts", "PartnerID", c.param("partnerID")).get("AccountID"));
		add(c, id, t, o, g);
		save(c, t);
		return result(true, id);
	}

	/** The vault cash accounts of the terminal's partner (vaultAccounts), its current one and the make and models. */
	private static List<Table> cloneData(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c);
		List<LinkedHashMap<String, Object>> accounts = new ArrayList<>();
		for (JsonObject a : records(c, "vaultAccounts", a -> str(a, "PartnerID").equals(str(t, "PartnerID"))))
			accounts.add(primitives(a));
		LinkedHashMap<String, Object> current = primitives(vaultAccount(c, t));
		current.put("StatusDescription", current.get("StatusName"));
		return List.of(new Table("VaultCashAccountsList", accounts), new Table("TerminalMakeModels", list(c, "TerminalMakeModels")),
				new Table("CurrentVaultCashAccount", List.of(current)));
	}

	private static List<Table> cloneTerminal(Call c) throws Exception {
		JsonObject s = Terminals.terminal(c, c.param("terminalID"));
		String id = nextID(c, str(s, "PartnerID"));
		if (id == null)
			return result(false, "Terminal ID " + str(c.store.getAsJsonObject("terminalIdSequence"), str(s, "PartnerID")) + " is already in use.");
		JsonObject t = s.deepCopy(), o = rec(c, "overview", s).deepCopy().getAsJsonObject(), g = rec(c, "generalInfo", s).deepCopy().getAsJsonObject();
		if (!Boolean.parseBoolean(c.param("copyAddresses")))
			for (String k : List.of("Address", "City", "State", "Zip"))
				t.addProperty(k, "");
		String[] makeModel = str(item(c, "TerminalMakeModels", "ModelID", c.param("terminalModelID")), "MakeModel").split(" - ");
		t.addProperty("Make", makeModel[0]);
		t.addProperty("Model", makeModel[1]);
		o.addProperty("ModelID", c.param("terminalModelID"));
		g.addProperty("DeviceTypeID", c.param("deviceTypeID"));
		g.addProperty("VaultAccountID", c.param("accountID"));
		add(c, id, t, o, g);
		return result(true, id);
	}

	/** The terminal's key record (masterKeys: TerminalID → SerialNumber1/2, CheckDigit, Date1AssignedString, InstNbr). */
	private static JsonObject keyRecord(Call c, JsonObject t) throws Exception {
		JsonObject k = rec(c, "masterKeys", t);
		if (k == null)
			throw new Exception("No master key information for terminal " + str(t, "TerminalID"));
		return k;
	}

	private static LinkedHashMap<String, Object> keys(Call c) throws Exception {
		JsonObject t = Terminals.terminal(c, c.param("terminalID"));
		LinkedHashMap<String, Object> r = row("TerminalID", t.get("TerminalID"), "DeviceTypeID", rec(c, "generalInfo", t).getAsJsonObject().get("DeviceTypeID"));
		r.putAll(primitives(keyRecord(c, t)));
		return r;
	}

	/** Binds the key of the two serials: its check digits are derived from them, its date is now. */
	private static List<Table> bind(Call c) throws Exception {
		JsonObject k = keyRecord(c, Terminals.terminal(c, c.param("terminalID")));
		long serial1 = Long.parseLong(c.param("serial1")), serial2 = Long.parseLong(c.param("serial2"));
		k.addProperty("SerialNumber1", serial1);
		k.addProperty("SerialNumber2", serial2);
		k.addProperty("CheckDigit", String.format("%06X", (serial1 * 2654435761L ^ serial2 * 40503L) & 0xFFFFFF));
		k.addProperty("Date1AssignedString", TIME.format(LocalDateTime.now()));
		return result(true, "");
	}
}
