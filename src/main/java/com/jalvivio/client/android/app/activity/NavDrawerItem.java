/*
 * Holds the label of one drawer row, set once, which NavDrawerListAdapter shows as the row's main
 * text.
 */
package com.jalvivio.client.android.app.activity;

/**
 * One row of the navigation drawer: the label shown, which is entry [1] of its drawermenuitem_N
 * array.
 */
public class NavDrawerItem {

	private String title;

	public NavDrawerItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
