package com.lanleto.tms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSetTest {
	private static final String NS = "http://localhost:8642/TMS";
	private HttpServer server;
	private String request, soapAction;

	private String serve(int status, String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
			byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/TMS.asmx";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	// As AsyncDataSetRequest.doInBackground
	private DataSet call(String uri, String method, String param, String value) throws Exception {
		SoapObject request = new SoapObject(NS, method);
		Element[] headers = new Element[1];
		headers[0] = new Element().createElement(NS, "SecuritySoapHeader");
		Element header = new Element().createElement(NS, "SessionID");
		header.addChild(Node.TEXT, "S-42");
		headers[0].addChild(Node.ELEMENT, header);
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName(param);
		propertyInfo.setValue(value);
		request.addProperty(propertyInfo);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		envelope.headerOut = headers;
		envelope.setOutputSoapObject(request);
		new DataSetResponse().register(envelope, NS, method);
		HttpTransportSE transport = new HttpTransportSE(uri);
		transport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		transport.call(String.format("%s/%s", NS, method), envelope);
		return ((DataSetResult) envelope.getResponse()).getDataSet();
	}

	@Test
	public void readsTheTablesOfADotNetDataSet() throws Exception {
		String uri = serve(200, "<GetTerminalsResponse xmlns=\"" + NS + "\"><GetTerminalsResult>"
				+ "<xs:schema id=\"NewDataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"NewDataSet\"/></xs:schema>"
				+ "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\" xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\">"
				+ "<Terminals diffgr:id=\"Terminals1\" msdata:rowOrder=\"0\"><terminalID>T1</terminalID><LocationName>Main St &amp; 5th</LocationName></Terminals>"
				+ "<Terminals diffgr:id=\"Terminals2\" msdata:rowOrder=\"1\"><terminalID>T2</terminalID><LocationName /></Terminals>"
				+ "<Alerts diffgr:id=\"Alerts1\" msdata:rowOrder=\"0\"><Count>3</Count></Alerts>"
				+ "</NewDataSet></diffgr:diffgram></GetTerminalsResult></GetTerminalsResponse>");

		DataSet dataSet = call(uri, "GetTerminals", "partnerID", "7");

		assertEquals(2, dataSet.getTables().size());
		DataTable terminals = dataSet.getTable(0);
		assertEquals("Terminals", terminals.getTableName());
		assertEquals(2, terminals.getRows().size());
		assertEquals("T1", terminals.getRow(0).getValue("terminalID"));
		assertEquals("Main St & 5th", terminals.getRow(0).getValue("LocationName"));
		assertEquals("T2", terminals.getRow(1).getValue("terminalID"));
		assertEquals("", terminals.getRow(1).getValue("LocationName"));
		assertEquals("Alerts", dataSet.getTable(1).getTableName());
		assertEquals(Collections.singletonMap("Count", "3"), dataSet.getTable(1).getRow(0));

		assertEquals("\"" + NS + "/GetTerminals\"", soapAction);
		assertTrue(request, request.contains("<GetTerminals xmlns=\"" + NS + "\"><partnerID>7</partnerID></GetTerminals>"));
		assertTrue(request, request.matches(".*<(\\w+):SecuritySoapHeader xmlns:\\1=\"" + NS + "\"><\\1:SessionID>S-42</\\1:SessionID>.*"));
	}

	@Test
	public void aFaultComesAsSoapFault() throws Exception {
		String uri = serve(500, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Invalid Session: please log in again</faultstring><detail /></soap:Fault>");

		SoapFault fault = assertThrows(SoapFault.class, () -> call(uri, "GetTerminals", "partnerID", "7"));

		assertEquals("Invalid Session: please log in again", fault.faultstring);
		assertEquals(fault.faultstring, fault.getMessage());
	}
}
