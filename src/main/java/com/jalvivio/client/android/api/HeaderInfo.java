/*
 * Holds a check's header as a serializable bean: a return flag, check number and unique
 * identifier, open and close times as strings, seat count, table number, revenue center number and
 * name, the cashier, and a string to string properties map. Each scalar field has a setter that
 * stores its argument and a getter that returns it, with setters listed before getters.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.Map;

/**
 * INfo of the header
 * 
 *
 */
public class HeaderInfo implements Serializable{

	private static final long serialVersionUID = -5546834380695983950L;
	
	private Boolean isReturn;
	private String number;
	private String uniqueIdentifier;
	private String openTime;
	private String closeTime;
	/**
	 * Primitive ints default to 0, so an unset seat count or revenue center number cannot be told
	 * apart from a real 0, unlike isReturn, which stays null.
	 */
	private int seatCount;
	private String tableNumber;
	private int revenueCenterNumber;
	private String revenueCenterName;
	private String cashier;
	private Map<String,String> properties;
	
	
	public void setIsReturn(Boolean isReturn) {
		this.isReturn = isReturn;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}
	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}
	public void setSeatCount(int seatCount) {
		this.seatCount = seatCount;
	}
	public void setTableNumber(String tableNumber) {
		this.tableNumber = tableNumber;
	}
	public void setRevenueCenterNumber(int rcNumber) {
		this.revenueCenterNumber = rcNumber;
	}
	public void setRevenueCenterName(String rcName) {
		this.revenueCenterName = rcName;
	}
	public void setCashier(String cashier) {
		this.cashier = cashier;
	}
	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}
	
	public Boolean getIsReturn() {
		return isReturn;
	}
	public String getNumber() {
		return number;
	}
	public String getOpenTime() {
		return openTime;
	}
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}
	public String getCloseTime() {
		return closeTime;
	}
	public int getSeatCount() {
		return seatCount;
	}
	public String getTableNumber() {
		return tableNumber;
	}
	public int getRevenueCenterNumber() {
		return revenueCenterNumber;
	}
	public String getRevenueCenterName() {
		return revenueCenterName;
	}
	public String getCashier() {
		return cashier;
	}
	
}
