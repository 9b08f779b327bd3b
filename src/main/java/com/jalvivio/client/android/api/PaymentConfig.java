/*
 * Carries recharge settings: whether auto-recharge is on, its threshold, the minimum and maximum
 * recharge amounts, and a list of card type entries. Each setter stores what it is given, null
 * included, and no check ties the minimum to the maximum.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class PaymentConfig implements Serializable {
	
	private static final long serialVersionUID = 7376917671635436422L;
	private Boolean autoRechargeEnabled;
	/**
	 * BigDecimal keeps amounts exact, but equals also compares scale, so 5.0 and 5.00 are unequal.
	 * Use compareTo when checking an amount against these limits.
	 */
	private BigDecimal autoRechargeThreshold;
	private BigDecimal rechargeMinAmount;
	private BigDecimal rechargeMaxAmount;
	private List<CardTypeEntry> cardTypes;
	
	public void setAutoRechargeEnabled(Boolean autoRechargeEnabled) {
		this.autoRechargeEnabled = autoRechargeEnabled;
	}
	
	public void setAutoRechargeThreshold(BigDecimal autoRechargeThreshold) {
		this.autoRechargeThreshold = autoRechargeThreshold;
	}
	
	public void setRechargeMinAmount(BigDecimal rechargeMinAmount) {
		this.rechargeMinAmount = rechargeMinAmount;
	}
	
	public void setRechargeMaxAmount(BigDecimal rechargeMaxAmount) {
		this.rechargeMaxAmount = rechargeMaxAmount;
	}
	
	public Boolean getAutoRechargeEnabled() {
		return autoRechargeEnabled;
	}
	
	public BigDecimal getAutoRechargeThreshold() {
		return autoRechargeThreshold;
	}
	
	public BigDecimal getRechargeMinAmount() {
		return rechargeMinAmount;
	}
	
	public BigDecimal getRechargeMaxAmount() {
		return rechargeMaxAmount;
	}

	public List<CardTypeEntry> getCardTypes() {
		return cardTypes;
	}

	public void setCardTypes(List<CardTypeEntry> entries) {
		this.cardTypes = entries;
	}

	

}
