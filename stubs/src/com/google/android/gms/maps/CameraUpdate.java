/*
 * Stand-in for Google Play services' CameraUpdate, which is not served here: the camera position
 * a CameraUpdateFactory call asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
