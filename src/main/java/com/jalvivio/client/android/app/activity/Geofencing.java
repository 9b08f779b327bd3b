/*
 * Registers a circular geofence for every region the backend defines, so GeofenceIntentService is
 * started on entry and exit. startGeofence reads the card number from the shared API object and
 * creates a LocationClient with this object as its callbacks. It then runs GetRegions to fetch the
 * region definitions off the main thread. When they arrive, the regions and event token are
 * stored, and the client connects or disconnects depending on location_settings. onConnected then
 * builds the geofences and adds them, so the fields link the fetch, the connection callback and
 * the pending intent.
 */
package com.jalvivio.client.android.app.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.jalvivio.client.android.api.Coordinates;
import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Geofencing implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {
    private LocationClient locationClient;
    private List<GeoRegions> geoRegions;
    private Context context;
    private String resultEventAccessToken;
    private String printedCardNumber;
    /**
     * Set by the caller, and checked in GetRegions.onPostExecute to decide whether the client
     * connects and geofences get registered.
     */
    private boolean location_settings = false;
    private static final String TAG = Geofencing.class.getSimpleName();

    public Geofencing(Context ctx, boolean settings) {

        this.context = ctx;
        this.location_settings = settings;
    }

    /**
     * Requires AppUtil.sPxAPI to be set, since it is dereferenced at once.
     */
    public void startGeofence() {
        printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber();
        locationClient = new LocationClient(context, this, this);
        new GetRegions().execute();

    }

    /**
     * Fetches the region definitions in the background and passes them to onPostExecute as an
     * Object.
     */
    public class GetRegions extends AsyncTask<Void, Void, Object> {
        public RegionDefinitions regionDefinitions;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... params) {

            try {
                // On a caught exception the error is logged and the field keeps its value; since
                // startGeofence creates a new task each time, that value is null.
                regionDefinitions = AppUtil.sPxAPI.getRegionDefinitions(context);
            } catch (IOException e) {
                Log.e(TAG + ".GetRegionDefinitions.doInBackground", e.getMessage(), e);

            } catch (PxException e) {
                Log.e(TAG + ".GetRegionDefinitions.doInBackground", e.getMessage(), e);
            } catch (PxInvalidTokenException e) {
                Log.e(TAG + ".GetRegionDefinitions.doInBackground", e.getMessage(), e);
            }
            return regionDefinitions;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (result instanceof PxException) {

            } else if (result instanceof PxInvalidTokenException) {

            } else if (result instanceof IOException) {
            }
            // A null result, from a failed fetch, registers nothing and leaves the client
            // unconnected.
            if (result != null) {
                RegionDefinitions region = (RegionDefinitions) result;
                geoRegions = region.getGeoRegions();

                // This token is later passed to GeofenceIntentService as the "accessToken" extra.
                resultEventAccessToken = region.getRegionEventAccessToken();
                if (location_settings) {
                    // connect is asynchronous: registration continues in onConnected once it
                    // succeeds, and onConnectionFailed logs the reason if it fails.
                    locationClient.connect();
                } else
                    locationClient.disconnect();
            }

        }
    }

    private void run_geofence() {
        float radius;
        Geofence geofence;
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (GeoRegions georegion : geoRegions) {
            final Coordinates co = georegion.getCoordinates();
            // The radius is cut to a whole number before the float conversion, so 150.7 becomes
            // 150.0 metres.
            radius = (float) georegion.getRadius().intValue();

            // The store code becomes the request id that GeofenceIntentService reports back; an
            // expiration of -1 keeps the geofence until it is removed.
            geofence = new Geofence.Builder().setRequestId(georegion.getStoreCode())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(co.getLatitude(), co.getLongitude(), radius).setExpirationDuration(-1).build();
            geofences.add(geofence);

        }
        // An empty region list registers nothing.
        if (geofences != null && geofences.size() > 0) {
            Intent pIntent = new Intent(context, GeofenceIntentService.class);
            pIntent.putExtra("accessToken", resultEventAccessToken);
            pIntent.putExtra("printedCardNumber", printedCardNumber);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already
            // exists, so the service receives the latest token and card number.
            PendingIntent geoFencePendingIntent = PendingIntent.getService(context, 0, pIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            locationClient.addGeofences(geofences, geoFencePendingIntent, this);
        }

    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG + ".LocationClientConnectiond", "" + connectionResult);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Guarded because geoRegions is set only after GetRegions completes, and run_geofence
        // iterates it without a null check.
        if (geoRegions != null && geoRegions.size() > 0)
            run_geofence();
    }

    @Override
    public void onDisconnected() {
        Log.e(TAG + ".LocationClient.Connection", "Disconnected");
    }


}
