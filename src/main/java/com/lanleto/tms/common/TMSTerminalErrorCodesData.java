/*
 * Plain holder for one terminal error code, its description and solution.
 */
package com.lanleto.tms.common;

public class TMSTerminalErrorCodesData {
	
	public String errorCode;
	public String description;
	public String solution;

}
