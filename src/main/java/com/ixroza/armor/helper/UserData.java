/*
 * A single shared holder of the agent's profile: id, name and address and contact fields. Nothing
 * here fetches or stores the profile; callers fill it through the setters and read it anywhere
 * through getUserData. agentId is 0 until it is set, and until then uploads and server notices
 * send that 0.
 */
package com.ixroza.armor.helper;

/**
 * The agent's details, as the server gives them; one instance is shared by the whole app.
 */
public class UserData {

	/**
	 * Created when the class loads, so getUserData never returns null. The fields themselves are
	 * not synchronized.
	 */
	private static final UserData userData = new UserData();

	private int agentId;
	private String agentName;
	private String agentAddress;
	private String agentEmail;
	private String agentPhone;
	private String agentFax;
	private String agentCity;
	private String agentState;
	private String agentCountry;
	private String agentZip;

	public static UserData getUserData() {
		return userData;
	}

	public int getAgentId() {
		return agentId;
	}

	public void setAgentId(int agentId) {
		this.agentId = agentId;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getAgentAddress() {
		return agentAddress;
	}

	public void setAgentAddress(String agentAddress) {
		this.agentAddress = agentAddress;
	}

	public String getAgentEmail() {
		return agentEmail;
	}

	public void setAgentEmail(String agentEmail) {
		this.agentEmail = agentEmail;
	}

	public String getAgentPhone() {
		return agentPhone;
	}

	public void setAgentPhone(String agentPhone) {
		this.agentPhone = agentPhone;
	}

	public String getAgentFax() {
		return agentFax;
	}

	public void setAgentFax(String agentFax) {
		this.agentFax = agentFax;
	}

	public String getAgentCity() {
		return agentCity;
	}

	public void setAgentCity(String agentCity) {
		this.agentCity = agentCity;
	}

	public String getAgentState() {
		return agentState;
	}

	public void setAgentState(String agentState) {
		this.agentState = agentState;
	}

	public String getAgentCountry() {
		return agentCountry;
	}

	public void setAgentCountry(String agentCountry) {
		this.agentCountry = agentCountry;
	}

	public String getAgentZip() {
		return agentZip;
	}

	public void setAgentZip(String agentZip) {
		this.agentZip = agentZip;
	}
}
