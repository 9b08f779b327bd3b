/*
 * Groups the possible kinds of check entry, a menu item, discount, service charge, tender or combo
 * item, into one serializable holder with an independent setter and getter for each. Nothing here
 * requires exactly one of them to be set, so readers test each getter for null to find which kinds
 * are present.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Provides access to information about Items
 * 
 *
 */
public class Items implements Serializable{

	private static final long serialVersionUID = -1901788018343638745L;

	private MenuItem menuItemparams;
	private DiscountItem discountItem;
	private ServiceChargeItem serviceChargeItem;
	private TenderItem tenderItem;
	private ComboItem comboItemParams;
	
	/**
	 * The MenuItem stored here in turn wraps a CheckItem.
	 */
	public void setMenuItem(MenuItem menuItemParams) {
		this.menuItemparams = menuItemParams;
	}
	
	
	public void setComboItem(ComboItem comboitemparams) {
		this.comboItemParams = comboitemparams;
	}	
	public ComboItem getComboItem() {
		return comboItemParams;
	}
	
	public MenuItem getMenuItem() {
		return menuItemparams;
	}
	
	
	public void setDiscountItem(DiscountItem discountItem) {
		this.discountItem = discountItem;
	}
	public void setServiceChargeItem(ServiceChargeItem serviceChargeItem) {
		this.serviceChargeItem = serviceChargeItem;
	}
	public void setTenderItem(TenderItem tenderItem) {
		this.tenderItem = tenderItem;
	}
	
	public DiscountItem getDiscountItem() {
		return discountItem;
	}
	public ServiceChargeItem getServiceChargeItem() {
		return serviceChargeItem;
	}
	public TenderItem getTenderItem() {
		return tenderItem;
	}

	
	

}
