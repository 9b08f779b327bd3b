/*
 * Combines a CheckItem with the list of MenuItem entries under it. Both are stored by reference,
 * so the accessors expose the same objects a caller set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * A combo on a check: its own item fields and the menu items it is made of.
 */
public class ComboItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private CheckItem comboItemParems;
	private List<MenuItem> comboMenuItem;

	public CheckItem getComboItemParems() {
		return comboItemParems;
	}
	public void setComboItemParems(CheckItem comboItemParems) {
		this.comboItemParems = comboItemParems;
	}
	public List<MenuItem> getComboMenuItem() {
		return comboMenuItem;
	}
	public void setComboMenuItem(List<MenuItem> comboMenuItem) {
		this.comboMenuItem = comboMenuItem;
	}
}
