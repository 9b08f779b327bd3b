/*
 * Wraps a single CheckItem as a serializable bean, exposing it through getMenuItemParams and
 * setMenuItemParams; an unset wrapper returns null.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * Provides Access to information about the MenuItems
 * 
 *
 */
public class MenuItem implements Serializable{

	private static final long serialVersionUID = -3548292604114100502L;

	private CheckItem menuItemparams;

	
	public void setMenuItemParams(CheckItem menuItemParams) {
		this.menuItemparams = menuItemParams;
	}
	public CheckItem getMenuItemParams() {
		return menuItemparams;
	}

}
