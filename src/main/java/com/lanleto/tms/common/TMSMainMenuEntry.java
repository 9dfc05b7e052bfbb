/*
 * Holds one main-menu item's group, id, label and icon value; the default constructor leaves the
 * text as "N/A".
 */
package com.lanleto.tms.common;

public class TMSMainMenuEntry {
	
	public int group;
	public int id;
	public String text = "N/A";
	public int icon;
	
	public TMSMainMenuEntry() {}
	
	public TMSMainMenuEntry(int group, int id, String text, int icon) {
		this.group = group;
		this.id = id;
		this.text = text;
		this.icon = icon;
	}
	
}
