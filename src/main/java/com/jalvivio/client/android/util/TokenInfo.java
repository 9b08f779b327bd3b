/*
 * A mutable, serializable holder for the fields of a token reply. It is filled and read through
 * plain setters and getters with no checks, so any field may be null until it is set.
 */
package com.jalvivio.client.android.util;

import java.io.Serializable;

/**
 * The OAuth token reply of a sign-in or refresh, with the card and user it was issued for.
 */
public class TokenInfo implements Serializable {

	/**
	 * Fixed, so a serialized TokenInfo still reads back after compatible changes to the fields. A
	 * change that breaks that compatibility needs a new number.
	 */
	private static final long serialVersionUID = 1L;

	private String accessToken;
	private String tokenType;
	/**
	 * Boxed, so it is null when never set, which is different from a lifetime of 0.
	 */
	private Integer expiresIn;
	private String refreshToken;
	private String scope;
	private String username;
	private String printedCardNumber;

	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getTokenType() {
		return tokenType;
	}
	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}
	public Integer getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(Integer expiresIn) {
		this.expiresIn = expiresIn;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPrintedCardNumber() {
		return printedCardNumber;
	}
	public void setPrintedCardNumber(String printedCardNumber) {
		this.printedCardNumber = printedCardNumber;
	}
}
