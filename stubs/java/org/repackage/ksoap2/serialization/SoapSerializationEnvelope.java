// Stands in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (repackaged): writes the request object, reads the answer into mapped classes
package org.repackage.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	private final HashMap<String, Class<?>> mappings = new HashMap<String, Class<?>>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void addMapping(String namespace, String name, Class<?> clazz) {
		mappings.put(namespace == null ? name : "{" + namespace + "}" + name, clazz);
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
		return bodyIn instanceof SoapObject ? ((SoapObject) bodyIn).getProperty(0) : ((KvmSerializable) bodyIn).getProperty(0);
	}

	@Override
	protected void writeBody(XmlSerializer xw) throws IOException {
		SoapObject request = (SoapObject) bodyOut;
		String childNamespace = dotNet ? request.namespace : "";
		if (dotNet) xw.setPrefix("", request.namespace);
		xw.startTag(request.namespace, request.name);
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < request.getPropertyCount(); i++) {
			request.getPropertyInfo(i, info);
			// Each value is written as plain text through String.valueOf, while ksoap2 serializes
			// nested objects as elements.
			xw.startTag(childNamespace, info.name).text(String.valueOf(info.value)).endTag(childNamespace, info.name);
		}
		xw.endTag(request.namespace, request.name);
	}

	@Override
	protected void parseBody(XmlPullParser xp) throws IOException, XmlPullParserException {
		boolean fault = ENV.equals(xp.getNamespace()) && "Fault".equals(xp.getName());
		bodyIn = read(xp);
		if (fault) {
			SoapObject f = (SoapObject) bodyIn;
			// Only faultstring is kept, while ksoap2's SoapFault also carries faultcode,
			// faultactor and detail.
			bodyIn = new SoapFault(String.valueOf(f.getProperty("faultstring")));
		}
	}

	private Object read(XmlPullParser xp) throws IOException, XmlPullParserException {
		String namespace = xp.getNamespace(), name = xp.getName();
		Class<?> mapped = mappings.get("{" + namespace + "}" + name);
		if (mapped == null) mapped = mappings.get(name);
		if (mapped != null) {
			KvmSerializable object;
			try {
				object = (KvmSerializable) mapped.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			while (xp.nextTag() == XmlPullParser.START_TAG) {
				int index = indexOf(object, xp.getName());
				Object value = read(xp);
				if (index >= 0) object.setProperty(index, value);
			}
			return object;
		}
		SoapObject object = new SoapObject(namespace, name);
		StringBuilder text = new StringBuilder();
		for (int event = xp.next(); event != XmlPullParser.END_TAG; event = xp.next()) {
			if (event == XmlPullParser.START_TAG) object.addProperty(xp.getName(), read(xp));
			else if (event == XmlPullParser.TEXT) text.append(xp.getText());
		}
		if (object.getPropertyCount() > 0) return object;
		return text.length() > 0 ? text.toString() : new SoapObject(namespace, "anyType");
	}

	private static int indexOf(KvmSerializable object, String name) {
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			info.name = null;
			object.getPropertyInfo(i, null, info);
			if (name.equals(info.name)) return i;
		}
		info.name = null;
		object.getPropertyInfo(0, null, info);
		return info.name == null ? 0 : -1;
	}
}
