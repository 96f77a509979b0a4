/*
 * Builds Contact objects from SAX events. A response element starts a new list, each contact
 * element starts a new Contact, and the text of name, email and phone elements goes into that
 * Contact. Text is gathered in currentValue because characters may deliver one element's text in
 * several pieces.
 */
package com.ixroza.armor.helper;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the contacts of a contact list response. Callers read them through
 * getContacts.
 */
public class ContactXMLHandler extends DefaultHandler {

	StringBuilder currentValue = new StringBuilder();
	Contact contact = null;

	/**
	 * Static, so every caller sees the last parse's list, and the next parse starts a new one.
	 */
	public static ArrayList<Contact> contacts = new ArrayList<Contact>();

	public static ArrayList<Contact> getContacts() {
		return contacts;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Clearing at every start tag drops the whitespace between tags, so it never reaches a
		// field.
		currentValue.setLength(0);
		if (localName.equals("response")) {
			contacts = new ArrayList<Contact>();
		} else if (localName.equals("contact")) {
			contact = new Contact();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Each name, email and phone must sit inside a contact element, because contact is set
		// only in startElement.
		if (localName.equalsIgnoreCase("contact"))
			contacts.add(contact);
		else if (localName.equalsIgnoreCase("name"))
			contact.setName(currentValue.toString());
		else if (localName.equalsIgnoreCase("email"))
			contact.setEmail(currentValue.toString());
		else if (localName.equalsIgnoreCase("phone"))
			contact.setNumber(currentValue.toString());

		currentValue.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		currentValue.append(ch, start, length);
	}
}
