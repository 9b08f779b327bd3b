/*
 * Groups a check's three parts by reference: the header, the item list and the totals are stored
 * as given. Nothing here checks that the totals match the items, so the totals are only whatever
 * was set.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * An open or closed check: its header, its items and its totals.
 */
public class Check implements Serializable {

	private static final long serialVersionUID = 1L;

	private HeaderInfo header;
	private List<Items> items;
	private TotalAmount totals;

	public HeaderInfo getHeader() {
		return header;
	}
	public void setHeader(HeaderInfo header) {
		this.header = header;
	}
	public List<Items> getItems() {
		return items;
	}
	public void setItems(List<Items> items) {
		this.items = items;
	}
	public TotalAmount getTotals() {
		return totals;
	}
	public void setTotals(TotalAmount totals) {
		this.totals = totals;
	}
}
