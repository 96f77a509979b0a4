/*
 * Plain holder of a contact's name, phone number and email, filled in by ContactXMLHandler during
 * parsing. Each field stays null until it is set.
 */
package com.ixroza.armor.helper;

/**
 * One emergency contact of the agent.
 */
public class Contact {

	private String name;
	private String number;
	private String email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
