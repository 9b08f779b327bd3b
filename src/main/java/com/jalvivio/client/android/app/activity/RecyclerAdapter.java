/*
 * Adapts a list of string maps to RecyclerView rows that show a location name and distance. Each
 * row is inflated from location_item, and onBindViewHolder copies the values found under the keys
 * in from into the name and distance text views, in the order given by to. Row taps go through the
 * ViewHolder to a single static ClickListener, which receives the row's position.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;

import java.util.List;
import java.util.Map;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int mResource, mDropDownResource;
    private String[] mFrom;
    private int[] mTo;
    private SimpleAdapter.ViewBinder mViewBinder;
    private List<Store> mStore;
    public int activity;
    /**
     * Static, so the listener most recently set on any instance receives taps from every adapter's
     * rows; it must be set before a row is clicked.
     */
    private static ClickListener clickListener;
    List<Map<String, String>> mgroupData;

    /**
     * from and to are parallel arrays: from[i] is the map key whose value goes to view id to[i].
     * Rows are inflated from location_item whatever resource is passed here.
     */
    public RecyclerAdapter(Context context, List<Map<String, String>> groupData, int resource, String[] from, int[] to, List<Store> mStores) {
        mContext = context;
        mgroupData = groupData;
        mFrom = from;
        mTo = to;
        mDropDownResource = resource;
        mResource = resource;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mStore = mStores;
    }

    public void setOnItemClickListener(ClickListener clickLis){
        clickListener = clickLis;
    }

    @Override
    public int getItemCount() {
        // The row count comes only from groupData; the store list does not affect it.
        return mgroupData.size();

    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView mTextView_name;
        public TextView mTextView_distance;

        public ViewHolder(View itemView) {
            super(itemView);

            mTextView_name = (TextView)itemView.findViewById(R.id.location_name);
            mTextView_distance = (TextView)itemView.findViewById(R.id.location_distance);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getPosition reports the holder's position in the list, which the listener maps back
            // to an entry in groupData.
            clickListener.onItemClick(getPosition(), view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerAdapter.ViewHolder holder, int position) {
        Map<String, String> dataSet = mgroupData.get(position);

        // A null map returns early, so a recycled row keeps showing the text of whatever item was
        // bound to it before.
        if (dataSet == null) {
            return;
        }
        String[] from = mFrom;
        int[] to = mTo;

        final int count = to.length;

        // Only the first two mapped keys are shown: name, then distance
        for (int i = 0; i < count; i++) {
            // A mapping is skipped when its view id is not found in the row; mappings at index 2
            // and above are looked up but never shown.
            final View v = holder.itemView.findViewById(to[i]);
            if (v != null) {

                final Object data = dataSet.get(from[i]);
                if (i == 0) {
                    holder.mTextView_name.setText(data.toString());
                }
                if(i==1){
                    holder.mTextView_distance.setText(data.toString());
                }
            }
        }
    }

    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item, parent, false);

        return new ViewHolder(view);
    }

    public interface ClickListener {
        void onItemClick(int pos, View v);

    }

}
