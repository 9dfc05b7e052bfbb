package com.lanleto.tms.common;

public class TMSFavoritesEntry {
	public int id;
	public String description;
	public int className;
	public String classData;
	
	
	public TMSFavoritesEntry() {}
	
	public TMSFavoritesEntry(int id, String description, int className, String classData) {
		this.id = id;
		this.description = description;
		this.className = className;
		this.classData = classData;
	}
	
    public String toString() {
    	return description;
    }
}
