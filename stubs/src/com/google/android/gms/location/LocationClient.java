/*
 * Stand-in for Google Play services' LocationClient, which is not served here. It keeps the
 * geofences added (by request id, with their PendingIntent) for the application, watches Android's
 * own location from LocationManager (the last known fix when geofences are added, then every
 * update) and, when the device enters or leaves a fence, sends its PendingIntent with the
 * transition, the fence ids and the location. The static helpers read those back.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LocationClient implements GooglePlayServicesClient {
    private static final String EXTRA_TRANSITION = "gms.geofence.transition";
    private static final String EXTRA_IDS = "gms.geofence.ids";
    private static final String EXTRA_LOCATION = "gms.geofence.location";

    /** The geofences of each application, kept like the system service keeps them. */
    private static final Map<Context, Watcher> sWatchers = new WeakHashMap<Context, Watcher>();

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public LocationClient(Context context, ConnectionCallbacks callbacks,
                          OnConnectionFailedListener failedListener) {
        this.context = context.getApplicationContext();
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        // onConnected runs at once, inside connect, with a null hint, and the failure listener is
        // never called. The library connects asynchronously and calls back later.
        callbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
                             OnAddGeofencesResultListener listener) {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onAddGeofencesResult(LocationStatusCodes.ERROR, ids);
            return;
        }
        Watcher watcher;
        synchronized (sWatchers) {
            watcher = sWatchers.get(context);
            if (watcher == null) {
                watcher = new Watcher(context);
                sWatchers.put(context, watcher);
            }
        }
        for (Geofence g : geofences) {
            // A fence added again under its id replaces the old one; whether the device is inside
            // it carries over.
            Watched w = new Watched((Geofence.Fence) g, pendingIntent);
            Watched old = watcher.fences.put(g.getRequestId(), w);
            w.inside = old == null ? null : old.inside;
        }
        // The result is reported synchronously, before the first check against the last known fix.
        // The library reports it later, asynchronously.
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
        watcher.onLocationChanged(watcher.lastKnown());
    }

    /**
     * True for any intent without a transition extra, where the library looks for an error code
     * extra; no intent sent here carries one.
     */
    public static boolean hasError(Intent intent) {
        return !intent.hasExtra(EXTRA_TRANSITION);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> list = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                list.add(new Geofence.Fence(id));
            }
        }
        return list;
    }

    public static Location getTriggeringLocation(Intent intent) {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }

    private static class Watched {
        final Geofence.Fence fence;
        final PendingIntent pendingIntent;
        Boolean inside;

        Watched(Geofence.Fence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    private static class Watcher implements LocationListener {
        final Context context;
        final LocationManager locationManager;
        final Map<String, Watched> fences = new LinkedHashMap<String, Watched>();

        Watcher(Context context) {
            this.context = context;
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Passive updates arrive only when some other request makes the system get a location
            // fix. The library's geofencing requests locations itself.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this,
                    Looper.getMainLooper());
        }

        Location lastKnown() {
            Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return l != null ? l : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            for (Watched w : fences.values()) {
                Location centre = new Location(location.getProvider());
                centre.setLatitude(w.fence.latitude);
                centre.setLongitude(w.fence.longitude);
                boolean inside = location.distanceTo(centre) <= w.fence.radius;
                boolean changed = w.inside == null ? inside : inside != w.inside;
                w.inside = inside;
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (changed && (w.fence.transitionTypes & transition) != 0) {
                    Intent fillIn = new Intent()
                            .putExtra(EXTRA_TRANSITION, transition)
                            .putExtra(EXTRA_IDS, new String[]{w.fence.requestId})
                            .putExtra(EXTRA_LOCATION, location);
                    try {
                        w.pendingIntent.send(context, 0, fillIn);
                    } catch (PendingIntent.CanceledException e) {
                        fences.remove(w.fence.requestId);
                        return;
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
