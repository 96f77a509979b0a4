/*
 * SAX handler that fills a shared, static UserData from the agent fields of an XML response.
 * startElement clears the text buffer and, on a response element, fetches the UserData object.
 * characters gathers the element's text, and endElement passes it to the setter whose element name
 * matches, compared case-insensitively. Other elements are ignored.
 */
package com.ixroza.armor.helper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyXMLHandler extends DefaultHandler {

	boolean currentElement = false;
	String currentValue = null;
	
	/**
	 * Being static, the parsed result stays readable through getUserData after parsing, and all
	 * handler instances share it. A response element must open before any agent field unless
	 * setUserData supplied an object.
	 */
	public static UserData ud = null;
	
	public static UserData getUserData() {
		return ud;
	}

	public static void setUserData(UserData userData) {
		MyXMLHandler.ud = userData;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		currentElement = true;
		currentValue = "";
		
		if (localName.equals("response")) {
			ud =UserData.getUserData();
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// set value
		currentElement = false;
		
		if (localName.equalsIgnoreCase("agentid"))
			ud.setAgentId(Integer.parseInt(currentValue));
		else if (localName.equalsIgnoreCase("agentname"))
			ud.setAgentName(currentValue);
		else if (localName.equalsIgnoreCase("agentaddress"))
			ud.setAgentAddress(currentValue);
		else if (localName.equalsIgnoreCase("agentemail"))
			ud.setAgentEmail(currentValue);
		else if (localName.equalsIgnoreCase("agentphone"))
			ud.setAgentPhone(currentValue);
		else if (localName.equalsIgnoreCase("agentfax"))
			ud.setAgentFax(currentValue);
		else if (localName.equalsIgnoreCase("agentcity"))
			ud.setAgentCity(currentValue);
		else if (localName.equalsIgnoreCase("agentstate"))
			ud.setAgentState(currentValue);
		else if (localName.equalsIgnoreCase("agentcountry"))
			ud.setAgentCountry(currentValue);
		else if (localName.equalsIgnoreCase("agentzip"))
			ud.setAgentZip(currentValue);
	
		// reset
		currentValue = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// The parser may hand an element's text over in several chunks: keep them all.
		if (currentElement) {
			currentValue = currentValue + new String(ch,start,length);
		}

	}
}
