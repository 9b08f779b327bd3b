/*
 * Holds account-level values as a plain mutable bean: each private field has one getter and one
 * setter that store and return the value as given, with no checks, so any field may be null until
 * it is set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Account-level fields of a guest account: customer number, perks, linked external accounts and
 * the favourite store code.
 */
public class AccountFields implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerNumber;
	/**
	 * Both lists are stored and returned by reference, so changes made through the getter's result
	 * or the caller's own list show up in this object.
	 */
	private List<Perk> perks;
	private List<ExternalAccount> externalAccounts;
	private String favoriteStore;

	public String getCustomerNumber() {
		return customerNumber;
	}
	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}
	public List<Perk> getPerks() {
		return perks;
	}
	public void setPerks(List<Perk> perks) {
		this.perks = perks;
	}
	public List<ExternalAccount> getExternalAccounts() {
		return externalAccounts;
	}
	public void setExternalAccounts(List<ExternalAccount> externalAccounts) {
		this.externalAccounts = externalAccounts;
	}
	public String getFavoriteStore() {
		return favoriteStore;
	}
	public void setFavoriteStore(String favoriteStore) {
		this.favoriteStore = favoriteStore;
	}
}
