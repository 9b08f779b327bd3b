/*
 * Stand-in for Google Play services' SupportMapFragment, which is not served here: a support
 * Fragment whose view is the GoogleMap stand-in (no tiles; it lists the camera and the markers).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFDCEDC8);
        map = new GoogleMap(view);
        return view;
    }

    /** Null until the fragment has its view, as with the real map. */
    public GoogleMap getMap() {
        return map;
    }
}
