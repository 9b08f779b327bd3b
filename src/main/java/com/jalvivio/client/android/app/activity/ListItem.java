/*
 * Holds one recipient e-mail address, set once at construction, for ListAdapter to display.
 */
package com.jalvivio.client.android.app.activity;

/**
 * Row data for the list of referral recipients: one e-mail address.
 */
public class ListItem {
	private String email;

	public ListItem(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
