/*
 * Holds sign-in credentials as seven optional strings, each with a plain getter and setter. The
 * class enforces no combination of fields, so which ones belong together is left to callers.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * The fields a guest signs in with; only the ones that are set are sent.
 */
public class GuestAuthenticationFields implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	/**
	 * The password is held as a plain String in memory and in Java serialization output, since the
	 * field is not transient.
	 */
	private String password;
	private String printedCardNumber;
	private String registrationCode;
	private String externalAccountCode;
	private String externalAccessToken;
	/**
	 * The external values are stored separately from the username and password. Setting one does
	 * not clear the others, so a reused instance keeps every value set earlier.
	 */
	private String externalIdentifier;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
	public void setPrintedCardNumber(String printedCardNumber) {
		this.printedCardNumber = printedCardNumber;
	}
	public String getRegistrationCode() {
		return registrationCode;
	}
	public void setRegistrationCode(String registrationCode) {
		this.registrationCode = registrationCode;
	}
	public String getExternalAccountCode() {
		return externalAccountCode;
	}
	public void setExternalAccountCode(String externalAccountCode) {
		this.externalAccountCode = externalAccountCode;
	}
	public String getExternalAccessToken() {
		return externalAccessToken;
	}
	public void setExternalAccessToken(String externalAccessToken) {
		this.externalAccessToken = externalAccessToken;
	}
	public String getExternalIdentifier() {
		return externalIdentifier;
	}
	public void setExternalIdentifier(String externalIdentifier) {
		this.externalIdentifier = externalIdentifier;
	}
}
