/*
 * Holds one discount or service charge line as a serializable bean, with the same scalar fields as
 * CheckItem: type, id, name, seat, reference line, quantity, voided and taxable flags, price and
 * full price. It carries no nested lists, and CheckItem keeps a list of these as its discounts.
 * Each setter stores its argument unchanged and each getter returns it.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Discount and service charge items
 * 
 *
 */
public class DiscountAndServiceChargeItem implements Serializable{

	private static final long serialVersionUID = 3985582011676957611L;

	private String type;					
	private String itemId;					
	private String name;					
	/**
	 * Primitive, so an unset seat reads as 0, while the Boolean flags below stay null until set
	 * and need a null check before unboxing.
	 */
	private int seat;							
	private String referenceLine;		
	private String quantity;				
	private Boolean isVoided;				
	private Boolean isTaxable;			
	private String price;
	private String fullPrice;
	
	public void setType(String type) {
		this.type = type;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSeat(int seat) {
		this.seat = seat;
	}
	public void setReferenceLine(String referenceLine) {
		this.referenceLine = referenceLine;
	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
	public void setIsVoided(Boolean isVoided) {
		this.isVoided = isVoided;
	}
	public void setIsTaxable(Boolean isTaxable) {
		this.isTaxable = isTaxable;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setFullPrice(String fullPrice) {
		this.fullPrice = fullPrice;
	}
	
	public String getType() {
		return type;
	}
	public String getItemId() {
		return itemId;
	}
	public String getName() {
		return name;
	}
	public int getSeat() {
		return seat;
	}
	public String getReferenceLine() {
		return referenceLine;
	}
	public String getQuantity() {
		return quantity;
	}
	public Boolean getIsVoided() {
		return isVoided;
	}
	public Boolean getIsTaxable() {
		return isTaxable;
	}
	public String getPrice() {
		return price;
	}
	public String getFullPrice() {
		return fullPrice;
	}
	
	

}
