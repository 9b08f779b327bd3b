/*
 * Stand-in for Google Play services' GoogleMap, which is not served here. It keeps the camera,
 * map type, my-location flag, markers and listener it is given, and shows them in the map
 * fragment's view: a line for the camera and a tappable line (its info window) per marker.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final LinearLayout view;
    private final TextView cameraView;
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    GoogleMap(LinearLayout view) {
        this.view = view;
        cameraView = new TextView(view.getContext());
        cameraView.setTextColor(Color.DKGRAY);
        view.addView(cameraView);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        // Only stored: nothing in the view changes, where the library switches the map tiles.
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        cameraView.setText(camera.target.latitude + ", " + camera.target.longitude + " (zoom " + camera.zoom + ")");
    }

    /** No animation here: the camera is simply moved. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView row = new TextView(view.getContext());
        row.setTextColor(Color.BLACK);
        row.setPadding(16, 16, 16, 16);
        row.setText(options.getSnippet() == null ? options.getTitle()
                : options.getTitle() + " - " + options.getSnippet());
        // Tapping the row counts as tapping the info window. In the library, the marker must be
        // tapped first to open that window.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(row);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        view.removeViews(1, view.getChildCount() - 1);
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
