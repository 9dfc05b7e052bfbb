// TMS backend stand-in: sign-in (site status, popups, login, password reset and change, main menu, notifications, system status).
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class SignIn {

	private static final Random RANDOM = new Random();

	static void register() {
		soap("GetWebSiteStatus", false, c -> table("Table", row("webSiteStatus", settings(c).get("webSiteStatus"))));
		soap("GetPopupSettings", false, c -> table("Table", row("ShowPopup", settings(c).get("ShowPopup"),
				"PopupImagePath", link(c, "PopupImagePath"),
				"ShowPrivacyPolicyPopup", settings(c).get("ShowPrivacyPolicyPopup"),
				"PrivacyPolicyPath", link(c, "PrivacyPolicyPath"))));
		soap("GetPrivacyPolicySettings", false, c -> table("Table", row(
				"ShowPrivacyPolicyPopup", settings(c).get("ShowPrivacyPolicyPopup"),
				"PRIVACY_POLICY_PATH", link(c, "PrivacyPolicyPath"))));
		soap("LoginWithAppType", false, SignIn::login);
		soap("PasswordChangeRequest", false, SignIn::passwordChangeRequest);
		soap("ValidateToken", false, c -> result(c.server.find("users", "ResetToken", c.param("token")) != null,
				"The code is invalid or has expired."));
		soap("PasswordResetChange", false, SignIn::passwordResetChange);
		soap("GetTMSMasterMenu", true, SignIn::menu);
		web("/TMS/ChangePassword.aspx", false, SignIn::changePasswordPage);
		web("/api/notification/", true, SignIn::notification);
		web("/api/management/systemstatus", true, c -> {
			JsonElement s = c.store.get("systemStatus");
			if (s == null || s.isJsonNull())
				c.reply(204, "application/json", "");
			else
				c.reply(200, "application/json", s.toString());
		});
	}

	private static JsonObject settings(Call c) {
		return c.store.getAsJsonObject("settings");
	}

	/** A page path of the settings as an absolute URL on this server. */
	private static String link(Call c, String key) {
		String path = str(settings(c), key);
		return path.startsWith("/") ? c.url(path) : path;
	}

	private static List<Table> result(boolean success, String message) {
		return table("Table", row("Success", success, "Message", success ? "" : message));
	}

	private static List<Table> login(Call c) {
		JsonObject u = c.server.find("users", "UserName", c.param("username"));
		LinkedHashMap<String, Object> r = row("SessionID", "", "AuthToken", "", "UserID", "", "UserPartnerID", "",
				"PasswordStatus", 0, "LatestVersionNum", settings(c).getAsJsonObject("LatestVersionNum").get(c.param("applicationType")));
		if (u != null && str(u, "Password").equals(c.param("password"))) {
			r.put("PasswordStatus", u.get("PasswordStatus"));
			if (u.get("PasswordStatus").getAsInt() == 0) {
				JsonObject s = c.server.login(u);
				r.put("SessionID", s.get("SessionID"));
				r.put("AuthToken", s.get("AuthToken"));
				r.put("UserID", u.get("UserID"));
				r.put("UserPartnerID", u.get("PartnerID"));
			}
		}
		return table("Table", r);
	}

	private static List<Table> passwordChangeRequest(Call c) {
		JsonObject u = c.server.find("users", "UserName", c.param("userName"));
		if (u == null || !str(u, "Email").equalsIgnoreCase(c.param("userEmail")))
			return result(false, "No account matches this user name and e-mail address.");
		String code;
		do
			code = String.format("%06d", RANDOM.nextInt(1000000));
		while (c.server.find("users", "ResetToken", code) != null);
		u.addProperty("ResetToken", code);
		System.out.println("TMS stand-in e-mail to " + str(u, "Email") + ": your password reset code is " + code);
		return result(true, "");
	}

	private static List<Table> passwordResetChange(Call c) {
		JsonObject u = c.server.find("users", "ResetToken", c.param("token"));
		if (u == null)
			return result(false, "The code is invalid or has expired.");
		if (c.param("newPassword").isEmpty())
			return result(false, "The new password can not be empty.");
		setPassword(u, c.param("newPassword"));
		return result(true, "");
	}

	/** Sets a new password; it lifts a lock (1) or expiry (2), not a disabled account (3). */
	private static void setPassword(JsonObject u, String password) {
		u.addProperty("Password", password);
		u.remove("ResetToken");
		if (u.get("PasswordStatus").getAsInt() != 3)
			u.addProperty("PasswordStatus", 0);
	}

	/** The menu entries of the user's rights, one table per menu group. */
	private static List<Table> menu(Call c) throws Exception {
		List<Table> tables = new ArrayList<>();
		JsonArray rights = self(c).user.getAsJsonArray("Rights");
		for (Map.Entry<String, JsonElement> group : c.store.getAsJsonObject("menuGroups").entrySet()) {
			List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
			for (JsonElement id : group.getValue().getAsJsonArray())
				if (rights.contains(id))
					rows.add(row("MenuItemID", id));
			if (!rows.isEmpty())
				tables.add(new Table(group.getKey(), rows));
		}
		return tables;
	}

	private static void changePasswordPage(Call c) throws IOException {
		String message = "";
		if (c.post()) {
			JsonObject u = c.server.find("users", "UserName", c.param("userName"));
			if (u == null || !str(u, "Password").equals(c.param("oldPassword")))
				message = "Wrong user name or old password.";
			else if (c.param("newPassword").isEmpty())
				message = "The new password can not be empty.";
			else {
				setPassword(u, c.param("newPassword"));
				c.redirect("/TMS/ChangePasswordCompleted.aspx");
				return;
			}
		}
		c.reply(200, "text/html", "<html><body><h3>Change password</h3><p>" + esc(message) + "</p><form method=\"post\">"
				+ "User name <input name=\"userName\" value=\"" + esc(c.param("userName")) + "\"><br>"
				+ "Old password <input type=\"password\" name=\"oldPassword\"><br>"
				+ "New password <input type=\"password\" name=\"newPassword\"><br>"
				+ "<input type=\"submit\" value=\"Change\"></form>"
				+ "<a href=\"" + c.url("/TMS/ChangePasswordCanceled.aspx") + "\">Cancel</a></body></html>");
	}

	/** list/1: the user's unacknowledged required notifications (list/0: the others); {id}: one; acknowledge/{id}: marks it. */
	private static void notification(Call c) throws IOException {
		String[] p = c.rest.split("/");
		String uid = str(c.user, "UserID");
		if (p[0].equals("list")) {
			JsonArray list = new JsonArray();
			for (JsonElement e : c.store.getAsJsonArray("notifications")) {
				JsonObject n = e.getAsJsonObject();
				if (str(n, "UserID").equals(uid) && !n.get("Acknowledged").getAsBoolean()
						&& (p.length < 2 || n.get("Required").getAsBoolean() == p[1].equals("1")))
					list.add(n);
			}
			c.reply(200, "application/json", list.toString());
			return;
		}
		JsonObject n = c.server.find("notifications", "ID", p[p.length - 1]);
		boolean ack = p.length == 2 && p[0].equals("acknowledge") && c.post();
		if (n == null || !str(n, "UserID").equals(uid) || !ack && (p.length != 1 || c.post()))
			c.reply(404, "text/plain", "No such notification");
		else if (ack) {
			n.addProperty("Acknowledged", true);
			c.reply(200, "application/json", "true");
		} else
			c.reply(200, "application/json", n.toString());
	}
}
