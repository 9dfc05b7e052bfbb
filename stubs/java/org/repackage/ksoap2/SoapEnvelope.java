// Stands in for ksoap2's org.ksoap2.SoapEnvelope (repackaged): the SOAP 1.1 envelope around header and body
package org.repackage.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Element[] headerOut;
	protected Object bodyOut;
	protected Object bodyIn;

	/**
	 * The version is ignored here, while ksoap2 keeps it and picks the envelope namespaces from
	 * it.
	 */
	public SoapEnvelope(int version) {}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void write(XmlSerializer xw) throws IOException {
		xw.setPrefix("v", ENV);
		xw.startTag(ENV, "Envelope");
		xw.startTag(ENV, "Header");
		if (headerOut != null) {
			for (Element header : headerOut) header.write(xw);
		}
		xw.endTag(ENV, "Header");
		xw.startTag(ENV, "Body");
		writeBody(xw);
		xw.endTag(ENV, "Body");
		xw.endTag(ENV, "Envelope");
	}

	public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
		while (xp.next() != XmlPullParser.END_DOCUMENT) {
			if (xp.getEventType() == XmlPullParser.START_TAG && ENV.equals(xp.getNamespace()) && "Body".equals(xp.getName())) {
				xp.nextTag();
				parseBody(xp);
				return;
			}
		}
		throw new XmlPullParserException("No SOAP Body");
	}

	protected abstract void writeBody(XmlSerializer xw) throws IOException;

	protected abstract void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException;
}
