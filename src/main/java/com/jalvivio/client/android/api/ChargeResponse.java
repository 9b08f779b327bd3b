/*
 * Holds the result of one charge as a serializable bean: transaction time and state, the
 * processor's response code, message and reference number, an authorization code, the amount, and
 * the card type, lastFour and expiry strings. Every setter only stores its argument and every
 * getter only returns it, so no field is checked or derived here. Its fields and accessor names
 * match ChargeHistoryResponse field for field, yet the two types share no common type beyond
 * Serializable, so one cannot be passed where the other is expected.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Information of the chargeResponse
 * 
 *
 */
public class ChargeResponse implements Serializable{

	/**
	 * Fixed serialization version id; it must stay unchanged for previously serialized
	 * ChargeResponse instances to deserialize.
	 */
	private static final long serialVersionUID = -1432065382496154556L;

	private String transactionDatetime;
	private String transactionState;
	private Integer processorResponseCode;
	private String processorResponseMessage;
	private String processorReferenceNumber;
	private String authCode;
	private Double amount;
	private String cardType;
	private String lastFour;
	/**
	 * Kept as a raw string, like transactionDatetime, so no date format is checked or enforced
	 * here.
	 */
	private String expDate;
	
	
	public void setTransactionDatetime(String transactionDatetime) {
		this.transactionDatetime = transactionDatetime;
	}
	public void setTransactionState(String transactionState) {
		this.transactionState = transactionState;
	}
	public void setProcessorResponseCode(Integer processorResponseCode) {
		this.processorResponseCode = processorResponseCode;
	}
	public void setProcessorResponseMessage(String processorResponseMessage) {
		this.processorResponseMessage = processorResponseMessage;
	}
	public void setProcessorReferenceNumber(String processorReferenceNumber) {
		this.processorReferenceNumber = processorReferenceNumber;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public void setAmount(Double amount) {
		this.amount = amount;
	}
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	public void setLastFour(String lastFour) {
		this.lastFour = lastFour;
	}
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}
	
	public String getTransactionDateTime() {
		return transactionDatetime;
	}
	public String getTransactionState() {
		return transactionState;
	}
	public Integer getProcessorResponseCode() {
		return processorResponseCode;
	}
	public String getProcessorResponseMessage() {
		return processorResponseMessage;
	}
	public String getProcessorReferenceeNumber() {
		return processorReferenceNumber;
	}
	public String getAuthCode() {
		return authCode;
	}
	public Double getAmount() {
		return amount;
	}
	public String getCardType() {
		return cardType;
	}
	public String getLastFour() {
		return lastFour;
	}
	public String getExpDate() {
		return expDate;
	}

}
