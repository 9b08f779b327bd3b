/*
 * Joins a Check with a list of applicable rewards and a base tip amount; all three are held by
 * reference and returned as set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * An open check together with the rewards that can be applied to it.
 */
public class CheckWithRewards implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<AvailableRewards> availableRewards;
	/**
	 * The amount is kept as text, not a number, so any arithmetic needs a parse first. Its
	 * accessors are spelled getbaseTipAmount and setbaseTipAmount.
	 */
	private String baseTipAmount;
	private Check check;

	public List<AvailableRewards> getAvailableRewards() {
		return availableRewards;
	}
	public void setAvailableRewards(List<AvailableRewards> availableRewards) {
		this.availableRewards = availableRewards;
	}
	public String getbaseTipAmount() {
		return baseTipAmount;
	}
	public void setbaseTipAmount(String baseTipAmount) {
		this.baseTipAmount = baseTipAmount;
	}
	public Check getCheck() {
		return check;
	}
	public void setCheck(Check check) {
		this.check = check;
	}
}
