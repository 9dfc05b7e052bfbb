/*
 * Calls one SOAP web method on a background thread and turns its reply into a DataSet. The
 * constructor captures the session ID, service URI and namespace from the caller's application and
 * resources. doInBackground builds a request with a SecuritySoapHeader carrying the session ID and
 * copies the first parameter map into string properties. It registers the DataSetResponse mappings
 * so the envelope decodes the reply into DataSetResult and DataSet, then returns the DataSet. Any
 * failure returns null, and a fault text containing "Session" logs the user off and sends the
 * caller to ReLogin.
 */
package com.lanleto.tms.data;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lanleto.tms.Global;
import com.lanleto.tms.R;
import com.lanleto.tms.security.ReLogin;

import java.util.Map;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.repackage.ksoap2.SoapFault;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.ksoap2.transport.HttpTransportSE;

public class AsyncDataSetRequest extends AsyncTask<Map<String, ?>, Void, DataSet> {
	private final String LOG_TAG = "AsyncDataRequest";
	private final Activity mCaller;
	private final String mSessionID, mURI, mNamespace, mMethodName; 
	
	public final String getMethodName() {
		return mMethodName;
	}
	
	public AsyncDataSetRequest(Activity caller, String webMethod) {
		mCaller = caller;
		// The session ID is read once here, so the request uses the ID that was current when it
		// was constructed.
		mSessionID = ((Global)caller.getApplication()).getSessionID();
		mURI= caller.getString(R.string.web_uri);
		mNamespace = caller.getString(R.string.web_namespace);
		mMethodName = webMethod;
		Log.d(LOG_TAG, "Instantiated");
	}
	

	@Override
	protected DataSet doInBackground(Map<String, ?>... params) {
		Log.d(LOG_TAG, "doInBackground");
		
		SoapObject request = new SoapObject(mNamespace, mMethodName);
		Element[] headers = new Element[1];
		headers[0] = new Element().createElement(mNamespace, "SecuritySoapHeader");
		Element header = new Element().createElement(mNamespace, "SessionID");
		header.addChild(Node.TEXT, mSessionID);
		headers[0].addChild(Node.ELEMENT, header);
		
		//Load parameters if specified...
		if (params != null && params.length > 0) {
			// Only the first map is read, and any further maps passed to execute are ignored.
			Map<String, ?> paramMap = params[0];
			PropertyInfo propertyInfo;
			
			for (Map.Entry<String, ?> entry : paramMap.entrySet()) {
				propertyInfo = new PropertyInfo();
				propertyInfo.setName(entry.getKey());
				if (entry.getValue() == null) {
					propertyInfo.setValue(""); //Null values are sent as empty strings
				} else {
					// Every value is sent as its toString text, so an Integer 5 goes out as "5".
					propertyInfo.setValue(entry.getValue().toString());
				}
				request.addProperty(propertyInfo);
			}
			
		}
		
		try {
			Log.d(LOG_TAG, "Create SoapEnvelope");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.dotNet = true;
			envelope.headerOut = headers;
			envelope.setOutputSoapObject(request);
			DataSetResponse response = new DataSetResponse();
			// Registration must happen before the call so the "<method>Response" element decodes
			// to DataSetResponse, whose single property getResponse returns as a DataSetResult.
			response.register(envelope, mNamespace, mMethodName);
			
			Log.d(LOG_TAG, "HttpTransportSE");
			HttpTransportSE androidHttpTransport = new HttpTransportSE(mURI);
			androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			androidHttpTransport.debug = false;
			
			Log.d(LOG_TAG, "call webMethod");
			// The SOAPAction is the namespace and method name joined by a slash, so namespace
			// "urn:x" and method "M" give "urn:x/M".
			androidHttpTransport.call(String.format("%s/%s", mNamespace, mMethodName), envelope);
			
			Log.d(LOG_TAG, "getResponse.getDataSet");
			DataSetResult result = (DataSetResult)envelope.getResponse();
			return result.getDataSet();
		} catch (Exception e) {
			e.printStackTrace();
			String faultMsg = e.getMessage();
			if (faultMsg != null) {
				checkFaultString(faultMsg);
			} else {
				//Fall back to the fault string when the exception carries no message
				try {
					// If e is not a SoapFault, this cast throws ClassCastException, which the
					// inner catch absorbs.
					String faultString = ((SoapFault)e).faultstring;
					checkFaultString(faultString);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			return null;
		}
	}
	
	private void checkFaultString(String faultString) {
		if (faultString.indexOf("Session") != -1) {
			
			((Global)mCaller.getApplication()).logoff();
			Intent intent = new Intent().setClass(mCaller, ReLogin.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mCaller.startActivity(intent);
			mCaller.finish();
		} 
	}

}
