/*
 * Binds drawer rows to views. The label comes from the NavDrawerItem at a position, and the
 * heading is looked up by name among the app's array resources at the same position. Both lists
 * must have the same length and order, since getView indexes them with one position.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer. text1 holds the label, which DrawerActivity matches against the
 * resource arrays; text2 holds the optional section heading, entry [0] of the row's
 * drawermenuitem_N array (arrayNames is kept in step with the items).
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private ArrayList<String> arrayNames;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems, ArrayList<String> arrayNames) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		this.arrayNames = arrayNames;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		TextView txtTitle = convertView.findViewById(android.R.id.text1);
		TextView txtSection = convertView.findViewById(android.R.id.text2);
		txtTitle.setText(navDrawerItems.get(position).getTitle());

		String section = null;
		Resources res = context.getResources();
		// getIdentifier returns 0 when no array of that name exists in the package, which leaves
		// the row without a heading.
		int id = res.getIdentifier(arrayNames.get(position), "array", context.getPackageName());
		if (id != 0) {
			TypedArray array = res.obtainTypedArray(id);
			section = array.getString(0);
			// The TypedArray is recycled as soon as its string has been read.
			array.recycle();
		}
		// Set on every bind, even to null, because a recycled view may still show another row's
		// heading.
		txtSection.setText(section);
		// An empty or missing heading hides text2 so it takes no space in the row.
		txtSection.setVisibility(TextUtils.isEmpty(section) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
