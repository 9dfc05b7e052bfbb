/*
 * Holds one alert row for a list; toString returns only the text, so list adapters show it as the
 * label.
 */
package com.lanleto.tms.common;

public class TMSAlertEntry {
	public int id;
	public String text;
	public int count;
	public boolean loading;
	
	public TMSAlertEntry() {}
	
	public TMSAlertEntry(int id, String text) {
		this.id = id;
		this.text = text;
		// The two-argument constructor starts count at -1 with loading true; the no-argument
		// constructor leaves count 0 and loading false.
		this.count = -1;
		this.loading = true;
	}
	
    public String toString() {
    	return text;
    }
}
