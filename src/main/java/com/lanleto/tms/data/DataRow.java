/*
 * Flattens one SOAP row object into a map from each property name to its text value, so cells are
 * read as strings by column name.
 */
package com.lanleto.tms.data;

import java.util.HashMap;

import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;

public class DataRow extends HashMap<String, String> {
	private static final long serialVersionUID = 3229055903521248427L;

	public DataRow(SoapObject data) {
		initialize(data);
	}
	
	public String getValue(String key) {
		return this.get(key);
	}

	
	private void initialize(SoapObject data) {
		PropertyInfo propertyInfo = new PropertyInfo();
		int nPropertyCount = data.getPropertyCount();
		String strInspection;
		
		for (int k = 0; k < nPropertyCount; k++) {
			data.getPropertyInfo(k, propertyInfo);
			strInspection = data.getProperty(k).toString();
			// An empty element comes back as a SoapObject that prints as anyType{}, so such cells
			// are stored as an empty string.
			if (strInspection.equals("anyType{}")) {
				strInspection = "";
			}
			put(propertyInfo.getName(), strInspection);
		}
	}

}
