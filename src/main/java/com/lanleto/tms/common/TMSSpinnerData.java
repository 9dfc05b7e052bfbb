/*
 * A spinner or list item with a string id, display text and up to three extra strings. Each
 * constructor fills fields left to right and leaves the rest null. toString returns the text, so
 * adapters display it.
 */
package com.lanleto.tms.common;

public class TMSSpinnerData {
	public String id;
	public String text = "N/A";
	public String extra;
	public String extra2;
	public String extra3;
	
	public TMSSpinnerData() {}
	
	public TMSSpinnerData(String id, String text) {
		this.id = id;
		this.text = text;
	}
	
	public TMSSpinnerData(String id, String text, String extra) {
		this.id = id;
		this.text = text;
		this.extra = extra;
	}
	
	public TMSSpinnerData(String id, String text, String extra, String extra2) {
		this.id = id;
		this.text = text;
		this.extra = extra;
		this.extra2 = extra2;
	}
	
	public TMSSpinnerData(String id, String text, String extra, String extra2, String extra3) {
		this.id = id;
		this.text = text;
		this.extra = extra;
		this.extra2 = extra2;
		this.extra3 = extra3;
	}
	
    public String toString() {
    	return text;
    }
}
