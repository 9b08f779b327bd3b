/*
 * Serializable holder for one payment line of a check: an amount, item id, name, reference line,
 * seat number, type string and a TenderItemDetail with the per-kind fields.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A tender (payment) line of a check.
 */
public class TenderItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The amount is a String, so summing tenders requires the caller to parse it.
	 */
	private String amount;
	private String itemId;
	private String name;
	private String referenceLine;
	/**
	 * Boxed Integer, null until set; unboxing it without a check throws NullPointerException.
	 */
	private Integer seat;
	private String type;
	private TenderItemDetail tenderItemDetails;

	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getReferenceLine() {
		return referenceLine;
	}
	public void setReferenceLine(String referenceLine) {
		this.referenceLine = referenceLine;
	}
	public Integer getSeat() {
		return seat;
	}
	public void setSeat(Integer seat) {
		this.seat = seat;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public TenderItemDetail getTenderItemDetails() {
		return tenderItemDetails;
	}
	public void setTenderItemDetails(TenderItemDetail tenderItemDetails) {
		this.tenderItemDetails = tenderItemDetails;
	}
}
