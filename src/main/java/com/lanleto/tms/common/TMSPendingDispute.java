/*
 * Holds one pending dispute and renders it as a labelled multi-line block.
 */
package com.lanleto.tms.common;

import java.text.NumberFormat;

public class TMSPendingDispute {
	
	public String sequence;
	public String lastDayRepresent;
	public String dateTime;
	public double disputeAmt;
	public String pan;
	
	
	public String toString() {
		// Uses the default locale's currency format, so the symbol and separators vary by device;
		// e.g. 12.5 prints as $12.50 in a US locale.
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		
		return dateTime + 
					"\n\nSeq#:\t\t\t" + sequence + 
					"\nCard #:\t\t\t" + pan + 
					"\nDispute Amount:\t" + nf.format(disputeAmt) +
					"\nLast Day to\nRepresent:\t\t\t" + lastDayRepresent;
	}
	

}
