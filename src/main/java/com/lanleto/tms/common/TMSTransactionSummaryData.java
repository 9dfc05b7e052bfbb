/*
 * Holds transaction summary values as raw strings and formats each one on request. Counts are
 * parsed as int and printed with grouping. The dispensed and surcharged amounts are parsed as
 * double and printed as locale currency. Any parse failure, including a null or empty field, logs
 * a stack trace and returns "N/A".
 */
package com.lanleto.tms.common;

import java.text.NumberFormat;

public class TMSTransactionSummaryData {
	
	public String approvedWD;
	public String surchargedWD;
	public String approvedOther;
	public String denied;
	public String reversed;
	public String dispensed;
	public String surcharged;
	public String totalTrans;
	
	/**
	 * e.g. "1500" becomes "1,500" in a US locale, while "1500.0" fails Integer.parseInt and gives
	 * "N/A".
	 */
	public String getApprovedWD() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			result = nf.format(Integer.parseInt(this.approvedWD));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
	
	/**
	 * Treated as a count like approvedWD, unlike getSurcharged, which reads surcharged as a
	 * currency amount.
	 */
	public String getSurchargedWD() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			result = nf.format(Integer.parseInt(this.surchargedWD));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
	public String getApprovedOther() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			result = nf.format(Integer.parseInt(this.approvedOther));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
	public String getDenied() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			result = nf.format(Integer.parseInt(this.denied));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
	/**
	 * Values outside the int range, or with grouping commas already in them, also fail parseInt
	 * and give "N/A".
	 */
	public String getReversed() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			result = nf.format(Integer.parseInt(this.reversed));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
	
	/**
	 * Parses totalTrans on its own; the total is not computed from the other counts.
	 */
	public String getTotalTrans() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getIntegerInstance();
			result = nf.format(Integer.parseInt(this.totalTrans));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
	/**
	 * e.g. "2500.5" prints as $2,500.50 in a US locale; a value that is already currency-formatted
	 * fails parseDouble and gives "N/A".
	 */
	public String getDispensed() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			result = nf.format(Double.parseDouble(this.dispensed));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	

	/**
	 * Same parse and currency steps as getDispensed, applied to surcharged.
	 */
	public String getSurcharged() {
		String result;
		
		try {
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			result = nf.format(Double.parseDouble(this.surcharged));
		} catch (Exception e) {
			e.printStackTrace();
			result = "N/A";
		}
		return result;
	}
	
}
