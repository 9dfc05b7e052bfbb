// Stands in for ksoap2's org.ksoap2.transport.HttpTransportSE (repackaged): POSTs the envelope over HTTP and parses the answer into it
package org.repackage.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.repackage.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	/**
	 * Never read here; in ksoap2 a true debug keeps the request and response text in requestDump
	 * and responseDump.
	 */
	public boolean debug;
	private final String url;
	private String xmlVersionTag = "";

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(xmlVersionTag.getBytes("UTF-8"));
		KXmlSerializer xw = new KXmlSerializer();
		xw.setOutput(request, "UTF-8");
		envelope.write(xw);
		xw.flush();

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		try (OutputStream os = connection.getOutputStream()) {
			os.write(request.toByteArray());
		}
		try (InputStream is = connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ? connection.getErrorStream() : connection.getInputStream()) {
			XmlPullParser xp = new KXmlParser();
			xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			xp.setInput(is, null);
			envelope.parse(xp);
		} finally {
			connection.disconnect();
		}
	}
}
