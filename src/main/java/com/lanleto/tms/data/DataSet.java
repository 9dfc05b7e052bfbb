/*
 * Receives the diffgram part of a response and splits it into DataTable objects. The mapping added
 * by register makes ksoap2 create a DataSet for the diffgram element and pass its content to
 * setProperty. initializeTables then walks that content's children in order.
 */
package com.lanleto.tms.data;

import java.util.ArrayList;
import java.util.Hashtable;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;

public class DataSet implements KvmSerializable {
	
	private ArrayList<DataTable> mTables;
	
	public DataSet() {
		mTables = new ArrayList<DataTable>();
	}
	
	public ArrayList<DataTable> getTables() {
		return mTables;
	}
	
	public DataTable getTable(int idx) {
		return mTables.get(idx);
	}

	@Override
	public Object getProperty(int index) {
		return mTables;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		// The index is ignored because only one property is exposed.
		info.type = new ArrayList<DataTable>().getClass();
	}

	@Override
	public void setProperty(int index, Object obj) {
		initializeTables((SoapObject)obj);
	}
	
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping("urn:schemas-microsoft-com:xml-diffgram-v1", "diffgram", DataSet.this.getClass());
	}
	
	private void initializeTables(SoapObject data) {
		mTables = new ArrayList<DataTable>();
		
		int nPropertyCount = data.getPropertyCount();
		PropertyInfo propertyInfo;
		String currentTableName = "";
		String tableName;
		SoapObject table;
		ArrayList<DataRow> rows;
		
		rows = new ArrayList<DataRow>();
		
		for (int k = 0; k < nPropertyCount; k++) {
			propertyInfo = new PropertyInfo();
			data.getPropertyInfo(k, propertyInfo);
			tableName = propertyInfo.getName();
			table = (SoapObject)data.getProperty(k);
			
			// Rows are grouped by runs of equal element names. For example, children named A, A,
			// B, A give tables A with 2 rows, B with 1 and A with 1, so rows of one name that are
			// not adjacent land in separate tables.
			if (!tableName.equals(currentTableName)) {
				if (rows.size() != 0 && currentTableName != "") {
					mTables.add(new DataTable(currentTableName, rows));
				}
				rows = new ArrayList<DataRow>();
				currentTableName = tableName;
			}
			rows.add(new DataRow(table));
			
		}
		
		// The last run is added after the loop. With zero children, this still adds one table with
		// no rows.
		mTables.add(new DataTable(currentTableName, rows));
		
	}
	
}
