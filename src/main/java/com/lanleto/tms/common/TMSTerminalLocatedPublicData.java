/*
 * Holds one public terminal listing and renders its location, surcharge fee and distance, with the
 * location line in bold.
 */
package com.lanleto.tms.common;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.text.NumberFormat;

public class TMSTerminalLocatedPublicData {
	
	public String terminalID;
	public String terminalLocation;
	public double surcharge;
	public double distance;
	public String addressLine1;
	public String city;
	public String postalCode;
	public String stateCode;
	
	
	/**
	 * Each formatting step has its own catch, so a failure in one still leaves the other values in
	 * the string. The first line is the location alone.
	 */
	public String toString() {
		NumberFormat nf1 = NumberFormat.getCurrencyInstance();
		NumberFormat nf2 = NumberFormat.getNumberInstance();
		
		StringBuilder string = new StringBuilder();
		string.append(this.terminalLocation);
		string.append("\n");
		string.append("Surcharge Fee:\t\t\t");
		try {
			string.append(nf1.format(this.surcharge));
		} catch (Exception e) {
			e.printStackTrace();
			string.append("N/A");
		}
		string.append("\n");
		
		nf2.setMaximumFractionDigits(2);
		try {
			string.append(nf2.format(this.distance));
		} catch (Exception e) {
			e.printStackTrace();
			string.append("N/A");
		}
		string.append(" miles.");
		
		return string.toString();
	
		
	}
	
	/**
	 * Bolds the first terminalLocation.length()+1 characters, which is the location plus its
	 * newline; e.g. "Main St" bolds 8. A null location prints as "null" in toString, but calling
	 * length() on it throws.
	 */
	public Spannable getSpannable() {
		Spannable sb = new SpannableStringBuilder(this.toString());
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, this.terminalLocation.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sb;
	}
	
	
}
