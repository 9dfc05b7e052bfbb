// TMS backend stand-in: terminal contacts, notes and photo uploads.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class TerminalRecords {

	private interface Columns { LinkedHashMap<String, Object> of(Call c, JsonObject record); }

	/** The contact parameters of the insert and update and the columns they are kept and answered under. */
	private static final String[] PARAMS = { "contactTypeID", "partnerID", "firstName", "lastName", "phoneNumber", "email", "addressLine1",
			"addressLine2", "city", "stateCode", "postalCode" };
	private static final String[] COLUMNS = { "ContactTypeID", "PartnerID", "FirstName", "LastName", "Phone", "EmailAddress", "AddressLine1",
			"AddressLine2", "City", "StateCode", "PostalCode" };

	static void register() {
		soap("GetTerminalContactsPaged", true, c -> paged(c, "contacts", "TerminalContacts", TerminalRecords::contact));
		soap("GetDropListDataForContactEdit", true, c -> List.of(new Table("StatesList", rows(c.store.getAsJsonArray("contactStates"))),
				new Table("ContactTypeList", rows(c.store.getAsJsonArray("contactTypes")))));
		soap("InsertNewTerminalContact", true, c -> saveContact(c, new JsonObject()));
		soap("UpdateTerminalContact", true, c -> saveContact(c, record(c, "contacts", "ContactID", c.param("contactID"))));
		soap("DeleteTerminalContact", true, c -> delete(c, "contacts", record(c, "contacts", "ContactID", c.param("contactID"))));
		soap("GetTerminalNotesPaged", true, c -> paged(c, "notes", "TerminalNotes", TerminalRecords::note));
		soap("GetTerminalNoteStatuses", true, c -> List.of(new Table("TerminalNotesStatuses", rows(c.store.getAsJsonArray("noteStatuses")))));
		soap("InsertNewTerminalNote", true, c -> saveNote(c, new JsonObject()));
		soap("UpdateTerminalNote", true, c -> saveNote(c, record(c, "notes", "NoteID", c.param("noteID"))));
		soap("DeleteTerminalNote", true, c -> delete(c, "notes", record(c, "notes", "NoteID", c.param("noteID"))));
		soap("SaveTerminalPhoto", true, TerminalRecords::savePhoto);
		soap("SaveTerminalPhotoWithTimestamp", true, TerminalRecords::savePhoto);
		soap("DeleteTerminalPhoto", true, TerminalRecords::deletePhoto);
	}

	/** Whether the user may change the records of key (recordEditors: key → UserIDs). */
	private static boolean mayEdit(Call c, String key) {
		return c.store.getAsJsonObject("recordEditors").getAsJsonArray(key).contains(c.user.get("UserID"));
	}

	/** Page pageNumber (from 1) of numOfResults records of the terminal, and whether the user may edit them. */
	private static List<Table> paged(Call c, String key, String name, Columns columns) throws Exception {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonElement e : page(c, records(c, key, Terminals.terminal(c)).asList()))
			rows.add(columns.of(c, e.getAsJsonObject()));
		return List.of(new Table(name, rows), new Table("Permissions", List.of(row("Edit" + name, mayEdit(c, key)))));
	}

	/** The record whose idKey is id, of a terminal the user sees. */
	private static JsonObject record(Call c, String key, String idKey, String id) throws Exception {
		for (Map.Entry<String, JsonElement> e : c.store.getAsJsonObject(key).entrySet())
			for (JsonElement r : e.getValue().getAsJsonArray())
				if (str(r.getAsJsonObject(), idKey).equals(id) && Terminals.visible(c, c.server.find("terminals", "TerminalID", e.getKey())))
					return r.getAsJsonObject();
		throw new Exception("Record " + id + " was not found");
	}

	/** A new id: one more than the highest idKey of all terminals' records of key. */
	private static int nextID(Call c, String key, String idKey) {
		int id = 0;
		for (Map.Entry<String, JsonElement> e : c.store.getAsJsonObject(key).entrySet())
			for (JsonElement r : e.getValue().getAsJsonArray())
				id = Math.max(id, r.getAsJsonObject().get(idKey).getAsInt());
		return id + 1;
	}

	private static List<Table> delete(Call c, String key, JsonObject record) {
		if (!mayEdit(c, key))
			return result(false, "You may not change this terminal's " + key + ".");
		for (Map.Entry<String, JsonElement> e : c.store.getAsJsonObject(key).entrySet())
			e.getValue().getAsJsonArray().remove(record);
		return result(true, "");
	}

	private static LinkedHashMap<String, Object> contact(Call c, JsonObject r) {
		LinkedHashMap<String, Object> row = row("ContactID", r.get("ContactID"));
		for (String column : COLUMNS)
			row.put(column, r.get(column));
		for (JsonElement t : c.store.getAsJsonArray("contactTypes"))
			if (str(t.getAsJsonObject(), "ContactTypeID").equals(str(r, "ContactTypeID")))
				row.put("ContactTypeName", t.getAsJsonObject().get("ContactTypeName"));
		return row;
	}

	/** Inserts (a record without ContactID) or updates a contact of the terminal; a terminal has one owner (type 1). */
	private static List<Table> saveContact(Call c, JsonObject contact) throws Exception {
		JsonArray all = records(c, "contacts", Terminals.terminal(c, c.param("terminalID")));
		if (!mayEdit(c, "contacts"))
			return result(false, "You may not change this terminal's contacts.");
		if (contact.has("ContactID") && !all.contains(contact))
			throw new Exception("Contact " + c.param("contactID") + " is not a contact of terminal " + c.param("terminalID"));
		for (JsonElement e : all)
			if (c.param("contactTypeID").equals("1") && str(e.getAsJsonObject(), "ContactTypeID").equals("1") && e != contact)
				return result(false, "The terminal already has an owner.");
		for (int i = 0; i < PARAMS.length; i++)
			contact.addProperty(COLUMNS[i], c.param(PARAMS[i]));
		if (!contact.has("ContactID")) {
			contact.addProperty("ContactID", nextID(c, "contacts", "ContactID"));
			all.add(contact);
		}
		return result(true, "");
	}

	private static LinkedHashMap<String, Object> note(Call c, JsonObject r) {
		String note = str(r, "Note");
		return row("noteID", r.get("NoteID"), "terminalID", c.param("terminalID"), "status", status(c, str(r, "StatusID")), "note", note,
				"shortNote", note.length() > 40 ? note.substring(0, 40) + "..." : note,
				"updatedDateString", TIME.format(LocalDateTime.parse(str(r, "Updated"))),
				"updateName", str(c.server.find("users", "UserID", str(r, "UpdatedBy")), "UserName"));
	}

	private static String status(Call c, String id) {
		for (JsonElement s : c.store.getAsJsonArray("noteStatuses"))
			if (str(s.getAsJsonObject(), "StatusID").equals(id))
				return str(s.getAsJsonObject(), "Status");
		return null;
	}

	/** Inserts (newest first) or updates a note, stamped with the user and the time. */
	private static List<Table> saveNote(Call c, JsonObject note) throws Exception {
		String error = !mayEdit(c, "notes") ? "You may not change this terminal's notes." : c.param("noteText").trim().isEmpty()
				? "The note can not be empty." : status(c, c.param("statusID")) == null ? "Choose the note's status." : null;
		if (error != null)
			return result(false, error);
		if (!note.has("NoteID")) {
			note.addProperty("NoteID", nextID(c, "notes", "NoteID"));
			records(c, "notes", Terminals.terminal(c, c.param("terminalID"))).asList().add(0, note);
		}
		note.addProperty("StatusID", Integer.parseInt(c.param("statusID")));
		note.addProperty("Note", c.param("noteText"));
		note.addProperty("Updated", LocalDateTime.now().withSecond(0).withNano(0).toString());
		note.add("UpdatedBy", c.user.get("UserID"));
		return result(true, "");
	}

	/** Keeps the picture as the terminal's photo of its category, in place of the one before. */
	private static List<Table> savePhoto(Call c) throws Exception {
		JsonArray photos = records(c, "photos", Terminals.terminal(c));
		if (Base64.getMimeDecoder().decode(c.param("base64ImageString")).length == 0)
			return result(false, "The picture is empty.");
		deletePhoto(c);
		JsonObject p = new JsonObject();
		p.addProperty("PhotoID", nextID(c, "photos", "PhotoID"));
		p.addProperty("photoCategoryID", Integer.parseInt(c.param("photoCategoryID")));
		p.addProperty("Description", c.param("description"));
		p.addProperty("photo", c.param("base64ImageString"));
		if (!c.param("timestampDate").isEmpty())
			p.addProperty("Taken", c.param("timestampDate"));
		photos.add(p);
		return result(true, "");
	}

	private static List<Table> deletePhoto(Call c) throws Exception {
		JsonArray photos = records(c, "photos", Terminals.terminal(c));
		for (JsonElement p : photos)
			if (str(p.getAsJsonObject(), "photoCategoryID").equals(c.param("photoCategoryID"))) {
				photos.remove(p);
				return result(true, "");
			}
		return result(false, "The terminal has no photo of this category.");
	}
}
