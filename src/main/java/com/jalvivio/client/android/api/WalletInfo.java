/*
 * Names a wallet by its Integer code, its name and its scale; the scale is kept as an unparsed
 * string. All three stay null until their setters run.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

public class WalletInfo implements Serializable {

	private static final long serialVersionUID = 573491429426350579L;

	private Integer mWalletCode;
	private String mWalletName;
	private String mScale;

	public WalletInfo() {
		super();
	}

	public void setWalletCode(Integer iWalletCode) {
		mWalletCode = iWalletCode;
	}

	public void setWalletName(String iWalletName) {
		mWalletName = iWalletName;
	}

	public void setScale(String iScale) {
		mScale = iScale;
	}

	public Integer getWalletCode() {
		return mWalletCode;
	}

	public String getWalletName() {
		return mWalletName;
	}

	public String getScale() {
		return mScale;
	}
}
