/*
 * Holds already formatted strings for a terminal's status and joins them with labels and blank
 * lines in toString. Nothing is parsed or formatted here, and null fields print as "null".
 */
package com.lanleto.tms.common;

public class TMSTerminalStatusData {
	
	public String terminalID;
	public String terminalLocation;
	public String balance;
	public String lastTransactionDate;
	public String daysUntilCashLoad;
	public String lastCommunicationDate;
	
	
	public String toString() {
		return 	"Terminal Id:\t" + this.terminalID +
		"\n\nLocation:\n" + this.terminalLocation +
		"\n\nBalance:\t\t" + this.balance  + 
		"\n\nDays Until\nCash Load:\t" + this.daysUntilCashLoad + 
		"\n\nLast Transaction:\n" + this.lastTransactionDate +
		"\n\nLast Communication:\n" + this.lastCommunicationDate;
	
		
	}
	
	
}
