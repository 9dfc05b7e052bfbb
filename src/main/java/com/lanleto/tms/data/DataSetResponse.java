/*
 * Stands for the "<method>Response" element and holds its single DataSetResult child. register
 * maps that element to this class and chains to DataSetResult.register, so one call sets up all
 * three levels of decoding.
 */
package com.lanleto.tms.data;

import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;

public class DataSetResponse implements KvmSerializable {
	private DataSetResult mResult;
	
	@Override
	public Object getProperty(int index) {
		return mResult;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// Giving ksoap2 the child type lets it build a DataSetResult and hand it to setProperty.
		info.type = new DataSetResult().getClass();
	}

	@Override
	public void setProperty(int index, Object obj) {
		mResult = (DataSetResult)obj;
	}
	
	public void register(SoapSerializationEnvelope envelope, String namespace, String methodName) {
		envelope.addMapping(namespace, methodName + "Response", getClass());
		DataSetResult result = new DataSetResult();
		result.register(envelope, methodName);
	}

}
