/*
 * Groups the totals of a check as strings: check, discount, service charge, sub, tax, tender and
 * tip totals, plus a list of itemized totals. The setters accept any string, null or empty
 * included. Nothing here adds the parts or checks that they agree with checkTotal, so any
 * arithmetic must first parse the strings.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

public class TotalAmount implements Serializable {
	
	private static final long serialVersionUID = -6078654390803072844L;
	private String checkTotal;
	private String discountTotal;
	private String serviceChargeTotal;
	private String subTotal;
	private String taxTotal;
	private String tenderTotal;
	private String tipTotal;
	private List<ItemizedTotals> itemizedTotals;
	
	public void setCheckTotal(String string) {
		this.checkTotal = string;
	}
	public void setDiscountTotal(String string) {
		this.discountTotal = string;
	}
	public void setServiceChargeTotal(String string) {
		this.serviceChargeTotal = string;
	}
	public void setSubTotal(String string) {
		this.subTotal = string;
	}
	public void setTaxTotal(String string) {
		this.taxTotal = string;
	}
	public void setTenderTotal(String string) {
		this.tenderTotal = string;
	}
	public void setTipTotal(String string) {
		this.tipTotal = string;
	}
	/**
	 * The list is stored as passed, not copied, so later changes to it show through
	 * getItemizedTotals.
	 */
	public void setItemizedTotals(List<ItemizedTotals> itemizedTot) {
		this.itemizedTotals = itemizedTot;
	}
	
	public String getCheckTotal() {
		return checkTotal;
	}
	public String getDiscountTotal() {
		return discountTotal;
	}
	public String getServiceChargeTotal() {
		return serviceChargeTotal;
	}
	public String getSubTotal() {
		return subTotal;
	}
	public String getTaxTotal() {
		return taxTotal;
	}
	public String getTenderTotal() {
		return tenderTotal;
	}
	public String getTipTotal() {
		return tipTotal;
	}
	public List<ItemizedTotals> getItemizedTotals() {
		return itemizedTotals;
	}
	
}
