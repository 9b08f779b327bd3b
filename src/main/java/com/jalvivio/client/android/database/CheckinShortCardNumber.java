/*
 * Carries one check-in record: printed and short card numbers, location code, store name, closing
 * time and a pay-by-mobile flag. It is a serializable value object filled by the constructor or
 * setters. The flag is stored as an int and read back as a Boolean.
 */
package com.jalvivio.client.android.database;

import java.io.Serializable;
import java.util.Date;

public class CheckinShortCardNumber implements Serializable {

	/**
	 * A fixed serial id keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -8903300188187009297L;
	public String printedCardNum;
	public String locationCode;
	public String shortCardNum;
	public String storeName;
	public Date closingTime;
	/**
	 * Zero means inactive; any other value means active.
	 */
	public int isPayByMobileActive;
	/**
	 * Written only by getIsPayByMobileActive, so it stays null until that getter runs.
	 */
	public Boolean paybymobileActive;

	/**
	 * currentTime is accepted but not stored, and paybymobileActive is left unset.
	 */
	public CheckinShortCardNumber(String printedcardNumber, String locationCode, String shortCardNumber, String storeName, Date closingTime, long currentTime, int isPayByMobileActive) {
		this.printedCardNum = printedcardNumber;
		this.locationCode = locationCode;
		this.shortCardNum = shortCardNumber;
		this.storeName = storeName;
		this.closingTime = closingTime;
		this.isPayByMobileActive = isPayByMobileActive;

	}

	public CheckinShortCardNumber() {

	}

	public void setPrintedCardNumber(String printedCardNumber) {
		this.printedCardNum = printedCardNumber;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setShortCardNumber(String shortCardNumber) {
		this.shortCardNum = shortCardNumber;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public void setClosingTime(Date closingTime) {
		this.closingTime = closingTime;
	}
	
	public void setIsPayByMobileActive(int isPayByMobileActive) {
		this.isPayByMobileActive = isPayByMobileActive;
	}

	public Date getClosingTime() {
		return closingTime;
	}

	public String getPrintedCardNumber() {
		return printedCardNum;
	}

	public String getShortCardNumber() {
		return shortCardNum;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getLocationCode() {
		return locationCode;
	}
	
	/**
	 * Recomputes the Boolean from the int on each call and caches it in paybymobileActive; e.g. 2
	 * gives true and 0 gives false.
	 */
	public Boolean getIsPayByMobileActive(){
		if(isPayByMobileActive == 0){
			this.paybymobileActive= false;
		}else{
			this.paybymobileActive = true;
		}
		return paybymobileActive;
	}
}
