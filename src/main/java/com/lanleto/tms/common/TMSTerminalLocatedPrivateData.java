/*
 * Holds one located terminal's id, location, balance, inactive hours, distance, alert text and
 * coordinates. It renders them as a full detail string, as a title and subtitle pair, or as single
 * formatted values. Currency and number formats follow the device's default locale.
 */
package com.lanleto.tms.common;

import java.text.NumberFormat;

public class TMSTerminalLocatedPrivateData {
	
	public String terminalID;
	public String terminalLocation;
	public double balance;
	public int hoursInactive;
	public double distance;
	public String alertString;
	public String alertFlags;
	public double latitude;
	public double longitude;
	
	
	/**
	 * Caps distance at two decimals, e.g. 3.14159 prints as 3.14. latitude, longitude and
	 * alertFlags are not shown.
	 */
	public String toString() {
		NumberFormat nf1 = NumberFormat.getCurrencyInstance();
		NumberFormat nf2 = NumberFormat.getIntegerInstance();
		NumberFormat nf3 = NumberFormat.getNumberInstance();
		nf3.setMaximumFractionDigits(2);
		
		
		return 	"Terminal Id:\t" + this.terminalID +
		"\nLocation:\n" + this.terminalLocation +
		"\n\nBalance:\t\t\t\t" + nf1.format(this.balance)  + 
		"\nHours Inactive:\t" + nf2.format(this.hoursInactive) + 
		"\nAlerts:\t" + this.alertString + 
		"\n\nDistance:\n" + nf3.format(this.distance) + " miles.";
	
		
	}
	
	/**
	 * Two lines, the terminal id then the location; null fields print as "null".
	 */
	public String getTitle() {
		String title = terminalID + "\n" + terminalLocation;
		return title;
	}
	
	/**
	 * Three-line summary of balance, inactive hours and alert text, without location or distance.
	 */
	public String getSubTitle() {
		NumberFormat nf1 = NumberFormat.getCurrencyInstance();
		NumberFormat nf2 = NumberFormat.getIntegerInstance();
		NumberFormat nf3 = NumberFormat.getNumberInstance();
		
		return 	"Balance:\t" + nf1.format(this.balance) +
		"\nHours Inactive:\t" + nf2.format(this.hoursInactive) + 
		"\nAlerts:\t" + this.alertString;
	}
	
	
	/**
	 * NaN is not special-cased here, unlike the cash detail class; it is passed straight to the
	 * currency formatter.
	 */
	public String getBalanceFormatted() {
		
		String result = "N/A";
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		try {
			result = nf.format(this.balance);
		} catch (Exception e) {
			result = "N/A";
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Integer format with grouping; e.g. 1234 prints as 1,234 in a US locale.
	 */
	public String getHoursInactiveFormatted() {
		
		String result = "N/A";
		NumberFormat nf = NumberFormat.getIntegerInstance();
		
		try {
			result = nf.format(this.hoursInactive);
		} catch (Exception e) {
			result = "N/A";
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	
	/**
	 * Appends " miles" without the period that toString adds; e.g. 12.3456 gives "12.35 miles".
	 */
	public String getDistanceFormatted() {
		
		String result = "N/A";
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		
		try {
			result = nf.format(this.distance) + " miles";
		} catch (Exception e) {
			result = "N/A";
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	
}
