/*
 * Holds one cash-management detail line and formats its three amounts as locale currency, with
 * "N/A" when an amount is NaN.
 */
package com.lanleto.tms.common;

import java.text.NumberFormat;

public class TMSTerminalCashManagementDetailData {
	public String type;
	public double stmpAmt;
	public String tranDtTimString;
	public double loadAmount;
	public double passAmt;
	
	/**
	 * Formats stmpAmt and returns "N/A" for NaN. Unset double fields are 0.0, not NaN, so an
	 * unfilled row prints zero currency rather than "N/A".
	 */
	public String getPreviousBalanceFormatted(){
		String result = "N/A";
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		try {
			if (!Double.isNaN(stmpAmt)) {
				result = nf.format(stmpAmt);
			}
		} catch (Exception e) {
			result = "N/A";
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	
	/**
	 * Same pattern as above, applied to loadAmount.
	 */
	public String getLoadAmountFormatted() {
		
		String result = "N/A";
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		try {
			if (!Double.isNaN(loadAmount)) {
				result = nf.format(loadAmount);
			}
		} catch (Exception e) {
			result = "N/A";
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	/**
	 * Same pattern again, applied to passAmt.
	 */
	public String getNewBalanceFormatted() {
		
		String result = "N/A";
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		try {
			if (!Double.isNaN(passAmt)) {
				result = nf.format(passAmt);
			}
		} catch (Exception e) {
			result = "N/A";
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	
}
