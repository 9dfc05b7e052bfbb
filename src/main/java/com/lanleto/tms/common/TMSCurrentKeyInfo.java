/*
 * Plain string fields for one current-key record, with no behaviour.
 */
package com.lanleto.tms.common;

public class TMSCurrentKeyInfo {
	
	public String dateBound;
	public String deviceTypeID;
	public String serial1;
	public String serial2;
	public String atmCheckDigit;
}
