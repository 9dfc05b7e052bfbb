/*
 * Holds the two children of the "<method>Result" element: the XML schema, kept as a raw
 * SoapObject, and the diffgram, decoded as a DataSet. Index 0 is the schema and index 1 the
 * diffgram in all four property methods, so that order has to stay the same across them.
 */
package com.lanleto.tms.data;

import android.util.Log;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;

public class DataSetResult implements KvmSerializable {
	private final String LOG_TAG = "DataSetResult";
	
	private SoapObject mSchema;
	private DataSet mDataSet;
	
	public DataSetResult() {}
	
	public DataSet getDataSet() {
		Log.d(LOG_TAG, "getDataSet");
		return mDataSet;
	}

	@Override
	public Object getProperty(int idx) {
		switch (idx) {
		case 0:
			return mSchema;
		case 1:
			return mDataSet;
		default:
			return null;
		}
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void getPropertyInfo(int idx, Hashtable properties, PropertyInfo info) {
		switch (idx) {
		case 0:
			info.name = "schema";
			info.type = new SoapObject("http://www.w3.org/2001/XMLSchema", "schema").getClass();
			break;
		case 1:
			info.name = "diffgram";
			info.type = new DataSet().getClass();
			break;
		default:
			break;
		}
	}

	@Override
	public void setProperty(int idx, Object value) {
		switch (idx) {
		case 0:
			mSchema = (SoapObject)value;
			break;
		case 1:
			// Indices other than 0 and 1 are ignored.
			mDataSet = (DataSet)value;
		}
	}
	
	public void register(SoapSerializationEnvelope envelope, String methodName) {
		// Chaining to DataSet.register ensures the diffgram inside the result is decoded as well.
		envelope.addMapping(null, methodName + "Result", getClass());
		DataSet ds = new DataSet();
		ds.register(envelope);
	}

}
