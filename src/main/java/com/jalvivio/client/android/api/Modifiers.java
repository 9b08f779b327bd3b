/*
 * Holds the data for one entry as plain fields, each with a setter and a getter, and implements
 * Serializable so instances can be passed on or stored in serialized form. The price, full price
 * and quantity are kept as unparsed strings. The categories and discount lists are stored by
 * reference, not copied, so changing a list after setting it also changes what the getter returns.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

public class Modifiers implements Serializable {
	
	/**
	 * Fixed version id; changing it makes instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -4519796348014424610L;
	private String itemId;
	private String name;
	private String referenceLine;
	private String price;
	private String quantity;
	/**
	 * Boxed, so null means not set, unlike seat, which starts at 0.
	 */
	private Boolean isTaxable;
	private Boolean isVoided;
	private int seat;
	private List<Categories> categories;
	private String fullPrice;
	private List<Discount> discount;
	
	public void setItemId(String string) {
		this.itemId = string;
	}
	public void setName(String string) {
		this.name = string;
	}
	public void setReferenceLine(String string) {
		this.referenceLine = string;
	}
	public void setPrice(String string) {
		this.price = string;
	}
	public void setQuantity(String string) {
		this.quantity = string;
	}
	public void setIsTaxable(Boolean isTaxable) {
		this.isTaxable = isTaxable;
	}
	public void setIsVoided(Boolean isVoided) {
		this.isVoided = isVoided;
	}
	public void setSeat(int seat) {
		this.seat = seat;
	}
	public void setCategories(List<Categories> categories) {
		this.categories = categories;
	}
	public void setFullPrice(String fullprice) {
		this.fullPrice = fullprice;
	}
	
	public void setDiscount(List<Discount> discount) {
		this.discount = discount;
	}
	
	public String getItemId() {
		return itemId;
	}
	public String getName() {
		return name;
	}
	public String getReferenceLine() {
		return referenceLine;
	}
	public String getPrice() {
		return price;
	}
	public String getQuantity() {
		return quantity;
	}
	public Boolean getIsTaxable() {
		return isTaxable;
	}
	public Boolean getIsVoided() {
		return isVoided;
	}
	public int getSeat() {
		return seat;
	}
	public List<Categories> getCategories() {
		return categories;
	}
	public String getFullPrice() {
		return fullPrice;
	}
	public List<Discount> getDiscount() {
		return discount;
	}

	
}
