/*
 * Holds one terminal note. toString prints the status, then the updater name and date separated by
 * a tab, then shortNote; the full note is not shown.
 */
package com.lanleto.tms.common;

public class TMSNoteData {

	public String terminalID;
	public int noteID;
	public String note;
	public String shortNote;
	public String status;
	public String updatedName;
	public String updatedDate;
	
	
	public String toString() {
		String string = "Status: " + status + "\n"; 
		
		string += 	"Last Update By:" + "\n" +
					updatedName + "\t" + updatedDate + "\n" + shortNote;
					
		return string;
	}
	
}
