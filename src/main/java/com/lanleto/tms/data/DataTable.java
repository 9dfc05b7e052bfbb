/*
 * A named list of DataRow objects built by DataSet. The rows list passed in is stored as given,
 * and getRows returns that same list.
 */
package com.lanleto.tms.data;

import java.util.ArrayList;

public class DataTable {
	private String mTableName;
	private ArrayList<DataRow> mRows;
	
	public DataTable(String tableName) {
		this(tableName, new ArrayList<DataRow>());
	}
	
	public DataTable(String tableName, ArrayList<DataRow> rows) {
		mTableName = tableName;
		mRows = rows;
	}

	public String getTableName() {
		return mTableName;
	}
	
	public ArrayList<DataRow> getRows() {
		return mRows;
	}
	
	public DataRow getRow(int idx) {
		return mRows.get(idx);
	}
}
