/*
 * Holds a numeric id, display text and an optional DataRow; toString returns the text, so list
 * adapters display the label.
 */
package com.lanleto.tms.common;

import com.lanleto.tms.data.DataRow;

public class TMSOverviewOption {
	
	public int id;
	public String text = "N/A";
	public DataRow rawData;
	
	public TMSOverviewOption() {}
	
	public TMSOverviewOption(int id, String text) {
		this.id = id;
		this.text = text;
	}
	
	public TMSOverviewOption(int id, String text, DataRow rawData) {
		this.id = id;
		this.text = text;
		this.rawData = rawData;
	}
    public String toString() {
    	return text;
    }
}
