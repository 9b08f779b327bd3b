/*
 * Array adapter that restyles each row's TextView with a font file from the app's assets. getView
 * applies the font named by the primary_font string and getDropDownView applies the one named by
 * secondary_font. When the font name is empty, no typeface is set. Any failure to open or load the
 * asset is printed, and the row keeps its default typeface.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import java.io.InputStream;

public class CustomArrayAdapter extends ArrayAdapter{
	TextView v;
	InputStream isStreamPrimary;
	InputStream inputStreamSecondary;
	public CustomArrayAdapter(Context context, int textViewResourceId) {
	    super(context, textViewResourceId);
	}
	
	/**
	 * The superclass result is cast to TextView, so the row layout passed as textViewResourceId
	 * must be a TextView.
	 */
	public TextView getView(int position, View convertView, ViewGroup parent) {
	    v = (TextView) super.getView(position, convertView, parent); 
	    AssetManager mg = getContext().getResources().getAssets();
	    String primaryFont = getContext().getResources().getString(R.string.primary_font);
	    
		if(!TextUtils.isEmpty(primaryFont)) {
			try {
				// The asset is opened first to confirm the file exists. If the file is missing,
				// the open throws and setTypeface is skipped.
				isStreamPrimary = mg.open(primaryFont);
				if (isStreamPrimary != null) {
					Typeface primaryTypeface = Typeface.createFromAsset(getContext().getAssets(), primaryFont);    
		            v.setTypeface(primaryTypeface);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  
	    return v;
	}
	
	public TextView getDropDownView (int position, View convertView, ViewGroup parent){
	   TextView v = (TextView) super.getView(position, convertView, parent);

	   AssetManager mg = getContext().getResources().getAssets();
	   String secFont = getContext().getResources().getString(R.string.secondary_font);
	    
		if(!TextUtils.isEmpty(secFont)) {
			try {
				// The same check as in getView, but using the secondary font name.
				inputStreamSecondary = mg.open(secFont);
				if (inputStreamSecondary != null) {
					Typeface secondaryTypeface = Typeface.createFromAsset(getContext().getAssets(), secFont);    
		            v.setTypeface(secondaryTypeface);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return v;
	}
}
