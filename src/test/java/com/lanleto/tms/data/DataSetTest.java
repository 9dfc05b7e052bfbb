/*
 * Runs AsyncDataSetRequest against a local JDK HttpServer on the loopback address, at the port
 * taken from the web_uri resource. The handler records the SOAPAction header and the request body.
 * It then answers with an envelope that carries an inline schema and a diffgram holding two
 * Terminals rows and one Alerts row. The test checks that rows are grouped into tables by element
 * name in document order, that entities are unescaped and that an empty element reads as an empty
 * string. It also checks that the request names the operation, carries its parameter and puts the
 * session ID in a SecuritySoapHeader.
 */
package com.lanleto.tms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.Tools;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AsyncDataSetRequest against a .NET DataSet answer as the real web service writes it (a fault: see LoginTest's session fault). */
@RunWith(RobolectricTestRunner.class)
public class DataSetTest {

	@Test
	@SuppressWarnings("unchecked")
	public void readsTheNamedTablesOfADotNetDataSet() throws Exception {
		Global global = (Global) RuntimeEnvironment.getApplication();
		String ns = global.getString(R.string.web_namespace);
		// Two slots that the server's handler thread fills: the SOAPAction header and the body
		// decoded as UTF-8.
		String[] request = new String[2];
		// A backlog of 0 lets HttpServer use the system default. Only the port of web_uri is
		// reused, and the server binds to loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(global.getString(R.string.web_uri)).getPort()), 0);
		server.createContext("/", exchange -> {
			request[0] = exchange.getRequestHeaders().getFirst("SOAPAction");
			request[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<GetTerminalsResponse xmlns=\"" + ns + "\"><GetTerminalsResult>"
					+ "<xs:schema id=\"NewDataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"NewDataSet\"/></xs:schema>"
					+ "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\">"
					+ "<Terminals diffgr:id=\"Terminals1\" msdata:rowOrder=\"0\"><terminalID>T1</terminalID><LocationName>Main St &amp; 5th</LocationName></Terminals>"
					+ "<Terminals diffgr:id=\"Terminals2\" msdata:rowOrder=\"1\"><terminalID>T2</terminalID><LocationName /></Terminals>"
					+ "<Alerts diffgr:id=\"Alerts1\" msdata:rowOrder=\"0\"><Count>3</Count></Alerts>"
					+ "</NewDataSet></diffgr:diffgram></GetTerminalsResult></GetTerminalsResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			// The length passed is the byte count of the UTF-8 answer, which can differ from its
			// character count.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		try {
			// The session ID set here must come back inside the security header asserted below.
			global.setSessionID("S-42", 7);
			// The Tools activity serves only as the host the request needs. get() blocks until the
			// task's result is ready.
			DataSet dataSet = new AsyncDataSetRequest(Robolectric.buildActivity(Tools.class).setup().get(), "GetTerminals")
					.execute(Map.of("partnerID", 7)).get();

			assertEquals(2, dataSet.getTables().size());
			DataTable terminals = dataSet.getTable(0);
			assertEquals("Terminals", terminals.getTableName());
			assertEquals(2, terminals.getRows().size());
			assertEquals("Main St & 5th", terminals.getRow(0).getValue("LocationName"));
			assertEquals("T2", terminals.getRow(1).getValue("terminalID"));
			// An element with no content yields an empty string rather than a missing key.
			assertEquals("", terminals.getRow(1).getValue("LocationName"));
			assertEquals("Alerts", dataSet.getTable(1).getTableName());
			assertEquals(Collections.singletonMap("Count", "3"), dataSet.getTable(1).getRow(0));
			assertEquals("\"" + ns + "/GetTerminals\"", request[0]);
			assertTrue(request[1], request[1].contains("<GetTerminals xmlns=\"" + ns + "\"><partnerID>7</partnerID></GetTerminals>"));
			// The regex accepts any namespace prefix, but the backreference \1 requires the same
			// prefix to be bound to the service namespace and reused on SessionID.
			assertTrue(request[1], request[1].matches(".*<(\\w+):SecuritySoapHeader xmlns:\\1=\"" + ns + "\"><\\1:SessionID>S-42</\\1:SessionID>.*"));
		} finally {
			// stop(0) closes at once, freeing the port for other tests.
			server.stop(0);
		}
	}
}
