// TMS backend stand-in: core (HTTP server, in-memory store, SOAP and web dispatch, DataSet writer).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StubServer {

	/** A web method: answers the call with tables of rows. */
	public interface Method { List<Table> answer(Call c) throws Exception; }

	/** A page or JSON endpoint: answers through c.reply. */
	public interface Page { void answer(Call c) throws Exception; }

	public record Table(String name, List<LinkedHashMap<String, Object>> rows) {}

	private record Reg(boolean login, Method method, Page page) {}

	public static final String SOAP_PATH = "/MobileAppWs/PhoneApp.asmx";

	/** Dates and times as the service formats them, and dates as the app sends them (the long form of its locale). */
	public static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US),
			TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US), LONG_DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);

	private static final Map<String, Reg> SOAP = new HashMap<>(), WEB = new HashMap<>();

	static {
		SignIn.register();
		EmailReports.register();
		Terminals.register();
		Locators.register();
		Reports.register();
		ErrorCodes.register();
		Alerts.register();
		TerminalEdit.register();
		TerminalRecords.register();
		TerminalDetails.register();
	}

	/** Registers a web method; login: it needs the session of the SecuritySoapHeader. */
	public static void soap(String name, boolean login, Method m) {
		SOAP.put(name, new Reg(login, m, null));
	}

	/** Registers a page at a path (a path ending in / takes all below it); login: it needs the Authorization token. */
	public static void web(String path, boolean login, Page p) {
		WEB.put(path, new Reg(login, null, p));
	}

	public static class Call {
		public final StubServer server;
		public final JsonObject store;
		public final HttpExchange ex;
		public final Map<String, String> params = new HashMap<>();
		public JsonObject user;
		public String rest = "";

		Call(StubServer server, HttpExchange ex) {
			this.server = server;
			this.store = server.store;
			this.ex = ex;
		}

		public String param(String name) {
			return params.getOrDefault(name, "");
		}

		public boolean post() {
			return ex.getRequestMethod().equals("POST");
		}

		/** The absolute URL of a path on this server, as the client addressed it. */
		public String url(String path) {
			return "http://" + ex.getRequestHeaders().getFirst("Host") + path;
		}

		public void reply(int code, String type, String body) throws IOException {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
			ex.getResponseHeaders().set("Connection", "close");
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			ex.getResponseBody().write(b);
			ex.close();
		}

		public void redirect(String path) throws IOException {
			ex.getResponseHeaders().set("Location", url(path));
			reply(302, "text/html", "");
		}
	}

	public final JsonObject store;
	private final HttpServer http;

	private StubServer(int port) throws IOException {
		try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/tms-data.json"), StandardCharsets.UTF_8)) {
			store = JsonParser.parseReader(r).getAsJsonObject();
		}
		store.add("sessions", new JsonArray());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the port with a fresh store loaded from the seed. */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	/** The first record of a top-level array of the store whose key has this value (ignoring case), or null. */
	public JsonObject find(String array, String key, String value) {
		for (JsonElement e : store.getAsJsonArray(array)) {
			JsonElement v = e.getAsJsonObject().get(key);
			if (v != null && v.isJsonPrimitive() && v.getAsString().equalsIgnoreCase(value))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** Opens a session for a user: a record with SessionID, AuthToken and UserID. */
	public JsonObject login(JsonObject user) {
		JsonObject s = new JsonObject();
		s.addProperty("SessionID", UUID.randomUUID().toString());
		s.addProperty("AuthToken", UUID.randomUUID().toString());
		s.add("UserID", user.get("UserID"));
		store.getAsJsonArray("sessions").add(s);
		return s;
	}

	/** The user of the session whose key (SessionID or AuthToken) has this value, or null. */
	public JsonObject user(String key, String value) {
		JsonObject s = value == null || value.isEmpty() ? null : find("sessions", key, value);
		return s == null ? null : find("users", "UserID", str(s, "UserID"));
	}

	public static String str(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	public static LinkedHashMap<String, Object> row(Object... keysAndValues) {
		LinkedHashMap<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			r.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return r;
	}

	/** A single table of a single row. */
	public static List<Table> table(String name, LinkedHashMap<String, Object> row) {
		return List.of(new Table(name, List.of(row)));
	}

	/** The answer of a write: its success, and the error the screen shows (or what it reads there on success). */
	public static List<Table> result(boolean success, String message) {
		return table("Table", row("isSuccess", success, "errorMsg", message));
	}

	/** A row of the primitive values of a record. */
	public static LinkedHashMap<String, Object> primitives(JsonObject o) {
		LinkedHashMap<String, Object> r = row();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (e.getValue().isJsonPrimitive())
				r.put(e.getKey(), e.getValue());
		return r;
	}

	/** A row of each record's primitive values. */
	public static List<LinkedHashMap<String, Object>> rows(JsonArray records) {
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonElement e : records)
			rows.add(primitives(e.getAsJsonObject()));
		return rows;
	}

	/** The caller, if the userID parameter is the session's user. */
	public static Call self(Call c) throws Exception {
		if (!c.param("userID").equals(str(c.user, "UserID")))
			throw new Exception("The user does not match the session");
		return c;
	}

	/** The records of a top-level array that pass the test. */
	public static List<JsonObject> records(Call c, String array, Predicate<JsonObject> test) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : c.store.getAsJsonArray(array))
			if (test.test(e.getAsJsonObject()))
				list.add(e.getAsJsonObject());
		return list;
	}

	/** The terminal's record in a top-level object of the store keyed by TerminalID, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends JsonElement> T rec(Call c, String key, JsonObject t) {
		return (T) c.store.getAsJsonObject(key).get(str(t, "TerminalID"));
	}

	/** The terminal's list in a top-level object of the store keyed by TerminalID, made empty if it has none. */
	public static JsonArray records(Call c, String key, JsonObject t) {
		if (rec(c, key, t) == null)
			c.store.getAsJsonObject(key).add(str(t, "TerminalID"), new JsonArray());
		return rec(c, key, t);
	}

	/** The records of one page (pageNumber from 1, numOfResults a page). */
	public static <T> List<T> page(Call c, List<T> all) {
		int n = Integer.parseInt(c.param("numOfResults")), from = Math.max(0, Math.min(all.size(), (Integer.parseInt(c.param("pageNumber")) - 1) * n));
		return all.subList(from, Math.min(all.size(), from + n));
	}

	public static String esc(Object v) {
		String s = v == null ? "" : v instanceof JsonElement j ? (j.isJsonNull() ? "" : j.getAsString()) : v.toString();
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The .NET DataSet answer of a web method. */
	public static String dataSet(String method, String ns, List<Table> tables) {
		// The inline schema declares only the NewDataSet element, with no tables or columns. A
		// DataSet that .NET serializes carries a schema describing each table and the type of each
		// column. Here every value is written as plain text with no type.
		StringBuilder b = new StringBuilder("<" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method + "Result>"
				+ "<xs:schema id=\"NewDataSet\" xmlns=\"\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\">"
				+ "<xs:element name=\"NewDataSet\" msdata:IsDataSet=\"true\" /></xs:schema>"
				+ "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\">");
		boolean empty = tables.stream().allMatch(t -> t.rows().isEmpty());
		if (!empty)
			b.append("<NewDataSet xmlns=\"\">");
		for (Table t : tables)
			for (int i = 0; i < t.rows().size(); i++) {
				b.append("<" + t.name() + " diffgr:id=\"" + t.name() + (i + 1) + "\" msdata:rowOrder=\"" + i + "\">");
				for (Map.Entry<String, Object> c : t.rows().get(i).entrySet()) {
					String v = esc(c.getValue());
					b.append(v.isEmpty() ? "<" + c.getKey() + " />" : "<" + c.getKey() + ">" + v + "</" + c.getKey() + ">");
				}
				b.append("</" + t.name() + ">");
			}
		return b.append(empty ? "" : "</NewDataSet>").append("</diffgr:diffgram></" + method + "Result></" + method + "Response>").toString();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Call c = new Call(this, ex);
		try {
			String path = ex.getRequestURI().getPath(), best = null;
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals(SOAP_PATH) && c.post()) {
				soap(c, body);
				return;
			}
			form(c, ex.getRequestURI().getRawQuery());
			if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("form-urlencoded"))
				form(c, body);
			for (String p : WEB.keySet())
				if ((path.equals(p) || p.endsWith("/") && path.startsWith(p)) && (best == null || p.length() > best.length()))
					best = p;
			if (best == null) {
				JsonElement page = store.getAsJsonObject("pages").get(path);
				if (page != null)
					c.reply(200, "text/html", page.getAsString());
				else
					c.reply(404, "text/plain", "Not found: " + path);
				return;
			}
			Reg r = WEB.get(best);
			c.rest = path.substring(best.length());
			if (r.login() && (c.user = user("AuthToken", ex.getRequestHeaders().getFirst("Authorization"))) == null)
				c.reply(401, "text/plain", "Unauthorized");
			else
				r.page().answer(c);
		} catch (Exception e) {
			e.printStackTrace();
			c.reply(500, "text/plain", String.valueOf(e));
		}
	}

	private static void form(Call c, String s) {
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				c.params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
	}

	private void soap(Call c, String body) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
			Element head = child(env, "Header"), m = first(child(env, "Body"));
			for (Element p = first(m); p != null; p = next(p))
				c.params.put(p.getLocalName(), p.getTextContent());
			Reg r = SOAP.get(m.getLocalName());
			if (r == null)
				throw new Exception("Unknown web method " + m.getLocalName());
			if (r.login()) {
				NodeList s = head == null ? null : head.getElementsByTagNameNS("*", "SessionID");
				if ((c.user = user("SessionID", s == null || s.getLength() == 0 ? "" : s.item(0).getTextContent())) == null)
					throw new Exception("Session expired or invalid");
			}
			c.reply(200, "text/xml", envelope(dataSet(m.getLocalName(), m.getNamespaceURI(), r.method().answer(c))));
		} catch (Exception e) {
			c.reply(500, "text/xml", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(e.getMessage() != null ? e.getMessage() : e.toString())
					+ "</faultstring><detail /></soap:Fault>"));
		}
	}

	private static Element first(Node n) {
		return element(n.getFirstChild());
	}

	private static Element next(Node n) {
		return element(n.getNextSibling());
	}

	private static Element element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element child(Element e, String localName) {
		for (Element c = first(e); c != null; c = next(c))
			if (localName.equals(c.getLocalName()))
				return c;
		return null;
	}
}
