/*
 * Feeds an ArrayList of ListItem rows to a list view and shows each item's e-mail in the
 * platform's single-line list row. The list is kept by reference, not copied, so changes the
 * caller makes to it appear after notifyDataSetChanged.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter that shows the saved referral recipients, one e-mail address per row.
 */
public class ListAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<ListItem> items;

	public ListAdapter(Context ctx, ArrayList<ListItem> items) {
		this.ctx = ctx;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id is not stable once rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a new row is inflated, since a recycled row already has its text1 view; the
			// text is still reset below for every position.
			convertView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(items.get(position).getEmail());
		return convertView;
	}
}
