/*
 * Plain record for one favorite: id, display text, and a class id with its data.
 */
package com.lanleto.tms.common;

public class TMSFavoritesEntry {
	public int id;
	public String description;
	public int classId;
	public String classData;
	
	
	public TMSFavoritesEntry() {}
	
	public TMSFavoritesEntry(int id, String description, int classId, String classData) {
		this.id = id;
		this.description = description;
		this.classId = classId;
		this.classData = classData;
	}
	
    /**
     * Returns just the description, which is null after the empty constructor.
     */
    public String toString() {
    	return description;
    }
}
