// TMS backend stand-in: the e-mail reports page.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;

class EmailReports {

	static void register() {
		web("/TMS/EmailReports.aspx", false, EmailReports::page);
	}

	/** A form of report and e-mail address; its POST records the request. */
	private static void page(Call c) throws IOException {
		String message = "", report = c.param("report"), email = c.param("email");
		if (c.post()) {
			if (!c.store.getAsJsonArray("emailReports").contains(new JsonPrimitive(report)) || !email.contains("@"))
				message = "Choose a report and enter an e-mail address.";
			else {
				JsonObject r = new JsonObject();
				r.addProperty("Report", report);
				r.addProperty("Email", email);
				c.store.getAsJsonArray("emailReportRequests").add(r);
				c.reply(200, "text/html", "<html><body><p>The report " + esc(report) + " will be e-mailed to " + esc(email)
						+ ".</p></body></html>");
				return;
			}
		}
		StringBuilder options = new StringBuilder();
		for (JsonElement name : c.store.getAsJsonArray("emailReports"))
			options.append("<option>" + esc(name) + "</option>");
		c.reply(200, "text/html", "<html><body><h3>E-mail reports</h3><p>" + esc(message) + "</p><form method=\"post\">"
				+ "Report <select name=\"report\">" + options + "</select><br>"
				+ "E-mail address <input name=\"email\" value=\"" + esc(email) + "\"><br>"
				+ "<input type=\"submit\" value=\"Send\"></form></body></html>");
	}
}
