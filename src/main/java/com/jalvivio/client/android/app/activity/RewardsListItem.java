package com.jalvivio.client.android.app.activity;

import android.graphics.Bitmap;

import com.jalvivio.client.android.api.Expiration;

import java.util.List;

/**
 * Row data for the rewards list: name, balance text, image, optional expirations and a
 * notification counter.
 */
public class RewardsListItem {
	private String walletname;
	private String wallbal;
	private Bitmap draw; 
	private List<Expiration> expirations;
	private boolean isCounterVisible = false;
	/**
	 * With no counter given, the count stays "0" and hidden.
	 */
	private String count = "0";
	public RewardsListItem() {}
	public RewardsListItem(String walletname,String wallbal,Bitmap draw,List<Expiration> expirations) {
		this.walletname=walletname;
		this.wallbal = wallbal;
		this.draw = draw; 
		this.expirations = expirations;		
	}
	/**
	 * The icon argument is accepted but not stored.
	 */
	public RewardsListItem(String walletname,String wallbal,Bitmap draw,List<Expiration> expirations,int icon,boolean isCounterVisible, String count) {
		this.walletname=walletname;
		this.wallbal = wallbal;
		this.draw = draw; 
		this.expirations = expirations;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}
	
	public Bitmap getWalletDrawable() {
		return draw;
	}

	public void setWalletDrawable(Bitmap draw) {
		this.draw=draw;
	}
	
	public String getWalletName() {
		return walletname;
	}

	public void setWalletName(String walletname) {
		this.walletname = walletname;
	}

	public String getWalletBal() {
		return wallbal;
	}

	public void setWalletBal(String wallbal) {
		this.wallbal = wallbal;
	}
	
	public List<Expiration> getWalletExpire() {
		return expirations;
	}

	public void setWalletExpire(List<Expiration> expirations) {
		this.expirations = expirations;
	}
	
	/**
	 * Kept for callers; the icon value is discarded.
	 */
	public void setIcon(int icon) {
		// Do nothing with provided icon.
	}

	/**
	 * The method returns the notification count value
	 * @return String
	 */
	public String getCount() {
		return count;
	}
	
	/**
	 * The method returns whether need to show counter or not (true or false)
	 * @return boolean
	 */
	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	/**
	 * The method sets the notification count value
	 * @param count
	 */
	public void setCount(String count) {
		this.count = count;
	}
	
	/**
	 * The method sets whether the counter needs to be shown
	 * @param isCounterVisible
	 */
	public void setCounterVisibility(boolean isCounterVisible) {
		this.isCounterVisible = isCounterVisible;
	}
	
}
