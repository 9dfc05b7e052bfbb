/*
 * Plain holder for one partner contact's ids, name, contact type, phone, email and address fields.
 */
package com.lanleto.tms.common;

public class TMSContactData {
	public int contactID;
	public int partnerID;
	public int contactTypeID;
	public String contactTypeName;
	public String firstName;
	public String lastName;
	public String phone;
	public String emailAddress;
	public String addressLine1;
	public String addressLine2;
	public String city;
	public String stateCode;
	public String postalCode;
	
	
	/**
	 * Builds a four-line summary of name, contact type, phone and email; null fields print as
	 * "null", and address fields are not included.
	 */
	@Override
	public String toString() {
		return firstName + " " + lastName + "\nContact Type: " + contactTypeName + "\n" + phone + "\n" + emailAddress;
	}
	
	
}
