/*
 * Holds one account's details as a serializable bean: a username, a registration flag, card
 * template and tier code and label pairs, an AccountFields object, a primary card with a list of
 * additional cards, and stored value, charge, reward and point balances. Every field is reached
 * only through a plain getter and setter pair, with no validation, defaults or derived values, so
 * any field not set stays null, or false for the registration flag. Setters store the passed
 * reference as is, so a caller that later changes a list it handed over changes what this object
 * returns.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Contains information about an account.
 *
 */
public class AccountInformation implements Serializable{

	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -8469211385147811239L;

	// The name used to identify the user
	private String username;

	/**
	 * A primitive, so an account never marked reads as false rather than null; its accessors are
	 * isRegistered and setRegistered.
	 */
	private boolean isRegistered;
	/**
	 * Boxed so an absent code stays null; code that unboxes it to int must check for null first.
	 */
	private Integer cardTemplateCode;
	private String cardTemplateLabel;
	private Integer tierCode;
	private String tierLabel;
	private AccountFields fields;
	private CardInformation primaryCard;
	private List<CardInformation> additionalCards;
	private Balance storedValueBalance;
	private Balance chargeBalance;
	private List<Balance> rewardBalances;
	private List<Balance> pointBalances;
	private String usernameGuestPBM;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isRegistered() {
		return isRegistered;
	}
	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}
	public Integer getCardTemplateCode() {
		return cardTemplateCode;
	}
	public void setCardTemplateCode(Integer cardTemplateCode) {
		this.cardTemplateCode = cardTemplateCode;
	}
	public String getCardTemplateLabel() {
		return cardTemplateLabel;
	}
	public void setCardTemplateLabel(String cardTemplateLabel) {
		this.cardTemplateLabel = cardTemplateLabel;
	}
	public Integer getTierCode() {
		return tierCode;
	}
	public void setTierCode(Integer tierCode) {
		this.tierCode = tierCode;
	}
	public String getTierLabel() {
		return tierLabel;
	}
	public void setTierLabel(String tierLabel) {
		this.tierLabel = tierLabel;
	}
	public AccountFields getFields() {
		return fields;
	}
	public void setFields(AccountFields fields) {
		this.fields = fields;
	}
	public CardInformation getPrimaryCard(){
		return primaryCard;
	}
	public void setPrimaryCard(CardInformation primaryCard){
		this.primaryCard = primaryCard;
	}
	public List<CardInformation> getAdditionalCards(){
		return additionalCards;
	}
	public void setAdditionalCards(List<CardInformation> additionalCards){
		this.additionalCards = additionalCards;
	}
	public Balance getStoredValueBalance() {
		return storedValueBalance;
	}
	public void setStoredValueBalance(Balance storedValue) {
		this.storedValueBalance = storedValue;
	}
	public Balance getChargeBalance() {
		return chargeBalance;
	}
	public void setChargeBalance(Balance charge) {
		this.chargeBalance = charge;
	}
	public List<Balance> getRewardBalances() {
		return rewardBalances;
	}
	public void setRewardBalances(List<Balance> rewards) {
		this.rewardBalances = rewards;
	}
	public List<Balance> getPointBalances() {
		return pointBalances;
	}
	public void setPointBalances(List<Balance> points) {
		this.pointBalances = points;
	}
	public String getUsernameGuestPBM() {
		return usernameGuestPBM;
	}
	public void setUsernameGuestPBM(String usernameGuestPBM) {
		this.usernameGuestPBM = usernameGuestPBM;
	}

}
