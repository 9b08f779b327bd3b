/*
 * Binds a list of PerksItem objects to rows of the perks_item layout, showing each item's label,
 * and keeps a set of selected positions for multi-selection. getView reads from the perksList
 * field, which is the same List handed to the ArrayAdapter superclass, and remove edits that list
 * directly. toggleSelection, selectView and removeSelection change the selection, and each
 * refreshes the list.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import java.io.InputStream;
import java.util.List;

public class PerksListViewAdapter extends ArrayAdapter<PerksItem> {

    LayoutInflater inflater;
    Context context;
    List<PerksItem> perksList;
    /**
     * Only selected positions are stored; deselecting deletes the key, so size() counts
     * selections. Keys are positions and are not shifted when an item is removed.
     */
    private SparseBooleanArray mSelectedItemsIds;
    String mode;

    public PerksListViewAdapter(Context context, int resourceId, List<PerksItem> perksList, String mode) {
        super(context, resourceId, perksList);
        mSelectedItemsIds = new SparseBooleanArray();
        this.context = context;
        this.perksList = perksList;
        this.mode = mode;
        inflater = LayoutInflater.from(context);
    }

    private class ViewHolder {

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is empty and only tags the row; the label view is looked up again on every
        // call.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.perks_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AssetManager mgr = getContext().getResources().getAssets();
        String secondaryFont = getContext().getResources().getString(R.string.secondary_font);
        TextView perksLabel = (TextView)convertView.findViewById(R.id.perkLabel);
        boolean isNewScreenEnabled = getContext().getResources().getBoolean(R.bool.is_Signin_refresh_enabled);
        // The custom font applies only when secondary_font names an asset and
        // is_Signin_refresh_enabled is true; otherwise the label keeps the layout's default
        // typeface.
        if ((!TextUtils.isEmpty(secondaryFont)) && isNewScreenEnabled) {
            try {
                // Opening the asset checks that the file exists; if it is missing the open throws
                // and the catch still sets the label, just without the font.
                InputStream inputIs = mgr.open(secondaryFont);
                if(inputIs != null){
                    Typeface secondaryTypeface = Typeface.createFromAsset(getContext().getAssets(), secondaryFont);
                    perksLabel.setText(perksList.get(position).getLabel());
                    perksLabel.setTypeface(secondaryTypeface);
                }
            }catch (Exception ex){
                ex.printStackTrace();
                perksLabel.setText(perksList.get(position).getLabel());
            }
        }else{
            perksLabel.setText(perksList.get(position).getLabel());
        }

        return convertView;
    }


    public void remove(PerksItem object) {
        perksList.remove(object);
        notifyDataSetChanged();
    }

    public List<PerksItem> getPerksList() {
        return perksList;
    }

    /**
     * Example: for an unselected position 3, get returns false, so selectView(3, true) adds it; a
     * second call removes it.
     */
    public void toggleSelection(int position) {
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array instead of clearing it, so an array returned earlier by
        // getSelectedIds keeps its old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
