/*
 * Shows a menu resource as a full-width list in a dialog at the bottom of the screen. The resource
 * is inflated through an unshown PopupMenu, which gives a real Menu (items). The list adapter
 * reads its rows straight from that menu. Callers get a proxy of it (menu) that forwards every
 * call except close, which dismisses the dialog instead. Builder.sheet must set the resource
 * before Builder.show, which builds and shows a new sheet on each call.
 */
package com.jalvivio.client.android.app.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A sheet at the bottom of the screen that lists the items of a menu resource. Tapping a row
 * runs that item's OnMenuItemClickListener and closes the sheet; Menu.close() on getMenu() closes
 * it too.
 */
public class BottomSheet extends Dialog {

	/**
	 * The inflated menu; the adapter and the click handler both read it by position.
	 */
	private final Menu items;
	/**
	 * Handed out by getMenu. The same items, but close() dismisses the sheet.
	 */
	private final Menu menu;

	private BottomSheet(Activity activity, int menuRes) {
		super(activity);
		// The PopupMenu is used only to turn the resource into a Menu. Its anchor view is never
		// attached, and the popup is never shown.
		PopupMenu popup = new PopupMenu(activity, new View(activity));
		popup.inflate(menuRes);
		items = popup.getMenu();
		// A dynamic proxy is needed because Menu is an interface whose many methods would
		// otherwise all have to be written out by hand.
		menu = (Menu) Proxy.newProxyInstance(Menu.class.getClassLoader(), new Class<?>[] { Menu.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Matched by name only, so any close method dismisses the dialog and
						// returns null.
						if (method.getName().equals("close")) {
							dismiss();
							return null;
						}
						try {
							// Every other Menu method runs on items with the same arguments and
							// returns that method's result.
							return method.invoke(items, args);
						} catch (InvocationTargetException e) {
							// Throws the real exception from the menu, not the reflection wrapper,
							// so callers see the same error as a direct call.
							throw e.getCause();
						}
					}
				});

		// Android requires window features to be requested before setContentView further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView list = new ListView(activity);
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return items.getItem(position).getItemId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row already has its padding and colours, so only the title is set
				// again.
				TextView row = (TextView) convertView;
				if (row == null) {
					row = new TextView(parent.getContext());
					// setPadding takes pixels, while setTextSize(18) on the next line is in scaled
					// points.
					row.setPadding(48, 40, 48, 40);
					row.setTextSize(18);
					row.setTextColor(Color.BLACK);
				}
				row.setText(items.getItem(position).getTitle());
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuItem item = items.getItem(position);
				// Runs the item's own listener or action, found by its id; flag 0 asks for no
				// special behaviour.
				items.performIdentifierAction(item.getItemId(), 0);
				// The sheet closes after every tap, whatever the action did.
				dismiss();
			}
		});
		setContentView(list);
		getWindow().setGravity(Gravity.BOTTOM);
		// Full screen width, and only as tall as the list needs.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Builds a sheet for an activity from a menu resource.
	 */
	public static class Builder {
		private Activity activity;
		/**
		 * Stays 0 until sheet() is called, and show() passes it to inflate as it stands.
		 */
		private int menuRes;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder sheet(int menuRes) {
			this.menuRes = menuRes;
			return this;
		}

		public BottomSheet show() {
			BottomSheet sheet = new BottomSheet(activity, menuRes);
			sheet.show();
			return sheet;
		}
	}
}
