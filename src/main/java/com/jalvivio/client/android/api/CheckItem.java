/*
 * Holds one check line item as a serializable bean: type, id, name and reference line, price, full
 * price and quantity as strings, taxable and voided flags, a seat number, and lists of Categories,
 * Modifiers and DiscountAndServiceChargeItem entries. MenuItem wraps one of these, and Items holds
 * a MenuItem, so a check line is reached as Items, then MenuItem, then this object and its nested
 * lists. The lists are stored by reference, so changes made through a returned list show up in
 * this item.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Check items
 * 
 *
 */
public class CheckItem implements Serializable{

	private static final long serialVersionUID = 5010614130218016710L;

	private String type;
	private String itemId;
	private String name;
	private String referenceLine;
	/**
	 * Price, quantity and fullPrice are strings, so callers must parse them before any arithmetic;
	 * an empty or non-numeric value is stored without complaint.
	 */
	private String price;
	private String quantity;
	private Boolean isTaxable;
	private Boolean isVoided;
	/**
	 * Primitive int, so an item with no seat set reads as 0.
	 */
	private int seat;
	private List<Categories> categories;
	private String fullPrice;
	private List<Modifiers> modifiers;
	private List<DiscountAndServiceChargeItem> discount;
	
	public void setType(String type) {
		this.type = type;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setReferenceLine(String referenceLine) {
		this.referenceLine = referenceLine;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setQuantity(String quantity) {
		this.quantity = quantity;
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
	public void setModifiers(List<Modifiers> modifiers) {
		this.modifiers = modifiers;
	}
	public void setDiscount(List<DiscountAndServiceChargeItem> discount) {
		this.discount = discount;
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
	public List<Modifiers> getItemModifiers() {
		return modifiers;
	}
	public List<DiscountAndServiceChargeItem> getDiscount() {
		return discount;
	}
}
