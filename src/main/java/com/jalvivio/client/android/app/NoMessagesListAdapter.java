/*
 * Adapter over a list of strings, each shown with the platform's one-line text layout.
 */
package com.jalvivio.client.android.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the message list when there is nothing to show: one row per given text (the
 * "no messages" notice), none of them clickable.
 */
public class NoMessagesListAdapter extends BaseAdapter {
	private Context ctx;
	/**
	 * Starts as an empty list, so getCount returns 0 before setData is called.
	 */
	private List<String> list = new ArrayList<String>();

	public NoMessagesListAdapter(Context context) {
		ctx = context;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged, so a caller that swaps
	 * data on a list already shown must call that itself.
	 */
	public void setData(List<String> data) {
		list = data;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A row is inflated only when no recycled view is given; a recycled row is reused and
			// just gets new text.
			convertView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(list.get(position));
		return convertView;
	}
}
