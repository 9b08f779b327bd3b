/*
 * Holds five strings as a serializable bean: an integration, an account code, an access token, an
 * app identifier and integration details, each with a plain getter and setter and no checks.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class ExternalAccount implements Serializable{

	private static final long serialVersionUID = 2337881100165935693L;

	private String integration;
	private String accountCode;
	/**
	 * Not transient, so the token is written out whenever this object is serialized.
	 */
	private String accessToken;
	private String appIdentifier;
	private String integrationDetail;

	
	public String getIntegration() {
		return integration;
	}
	public void setIntegration(String integration) {
		this.integration = integration;
	}
	public String getAccountCode() {
		return accountCode;
	}
	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getAppIdentifier() {
		return appIdentifier;
	}
	public void setAppIdentifier(String appid) {
		this.appIdentifier = appid;
	}
	public String getintegrationDetail() {
		return integrationDetail;
	}
	public void setintegrationDetail(String integrationDetail) {
		this.integrationDetail = integrationDetail;
	}

	
	
}
