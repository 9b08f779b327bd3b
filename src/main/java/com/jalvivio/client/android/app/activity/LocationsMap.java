/*
 * Builds the map screen inside the drawer layout, and on every resume marks the location tab, sets
 * up the bottom-bar tabs and starts GetStores. GetStores reads the saved distance and postal code,
 * finds the device location and asks the API for nearby stores off the main thread. Its
 * onPostExecute replaces every marker and fills mMarkerStores, which the info-window listener set
 * in onCreate reads to open a store's details. mLocation is written by the search and read by that
 * listener, so the details screen falls back to the store's own coordinates until a location is
 * known.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The nearby stores on a map, searched like the list (the postal code and the distance the list
 * saved, else the device location). Tapping a marker's info window opens its details; the list
 * button goes back to the list. An extra "storeCode" centres the map on that store.
 */
public class LocationsMap extends DrawerActivity {

    private GoogleMap map;
    /**
     * Links each marker to its store. It is cleared together with the map whenever results arrive,
     * so a tap never reaches a marker from an earlier search.
     */
    private final Map<Marker, Store> mMarkerStores = new HashMap<Marker, Store>();
    /**
     * Last device location found by GetStores; null until a search has run, or when no location
     * was available.
     */
    private Location mLocation;
    private TextView noLocations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.locations_map, null, false);
        titleTextView.setText(getString(R.string.locations_map_title));
        // Index 0 puts the map content beneath any views already in the drawer's frame.
        frameLayout.addView(contentView, 0);
        noLocations = (TextView) findViewById(R.id.map_no_locations);
        findViewById(R.id.map_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reorder-to-front brings back an existing list screen instead of stacking a new
                // one on top.
                startActivity(new Intent(LocationsMap.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        if (getResources().getBoolean(R.bool.is_bottombar_button_enabled)) {
            findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
        }
        // The fragment must be in the locations_map layout added above, or findFragmentById
        // returns null here.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Store store = mMarkerStores.get(marker);
                Bundle extras = new Bundle();
                extras.putSerializable("store", store);
                // Example: with no device location, a store at 40.7, -74.0 passes those same
                // values as the last location, so the details screen still gets coordinates.
                extras.putDouble("last_location_lat", mLocation != null ? mLocation.getLatitude() : store.getLatitude());
                extras.putDouble("last_location_long", mLocation != null ? mLocation.getLongitude() : store.getLongitude());
                startActivity(new Intent(LocationsMap.this, LocationsDetails.class).putExtras(extras));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "2" remembers the map as the screen of the locations tab.
        AppUtil.saveStringToPrefs(this, "locations_tab", "2");
        ToggleButton select = (ToggleButton) findViewById(R.id.locationbtn);
        select.setChecked(true);
        select.setClickable(false);
        tabUI();
        currentPosition = -1;
        loadMenu();
        // A new search runs on every resume, so a distance or postal code changed in the list
        // shows when the user comes back to the map.
        new GetStores().execute();
    }

    private void tabUI() {
        // Counted as signed out also when no API object exists yet.
        boolean isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        if (isSignedIn) {
            showTab(R.id.homebtn, Home.class);
            showTab(R.id.accountbtn, Balance.class);
        } else {
            AppUtil.tab_Preferences(this, false);
        }
        // Only the first enabled option in this chain gets a tab: third-party SSO comes before
        // rewards, rewards before ordering, and ordering before the embedded browser. With rewards
        // enabled but the user signed out, no tab is shown and the later options are not tried.
        if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
            showTab(R.id.btnThirdPartySso, OloSSO.class);
        } else if (getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled)) {
            if (isSignedIn) {
                showTab(R.id.tgRewardYourself, RewardYourself.class);
            }
        } else if (getResources().getBoolean(R.bool.is_olo_configuration_enabled)) {
            showTab(R.id.olossobtn, OloSSO.class);
        } else if (getResources().getBoolean(R.bool.embedded_browser_enabled)) {
            // With multi-SSO configured the website tab opens MultiSSO, which takes the default
            // branch in showTab and is not URL-checked.
            showTab(R.id.embeddedbrowserbtn, getResources().getBoolean(R.bool.is_multisso_configured)
                    ? MultiSSO.class : EmbeddedBrowser.class);
        }
    }

    /**
     * Shows the tab and opens the screen on a tap. The partner, ordering and website screens open
     * only when their configuration is valid, as on the other tabs.
     */
    private void showTab(int id, final Class<?> screen) {
        Button btn = (Button) findViewById(id);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid;
                // The screen class picks the check. The third-party and ordering tabs share the
                // OloSSO screen but validate different URL and client-id strings.
                if (screen == OloSSO.class) {
                    boolean thirdParty = getResources().getBoolean(R.bool.is_third_party_sso_enabled);
                    valid = thirdParty
                            ? AppUtil.validateOloUrl(LocationsMap.this, true, true, getString(R.string.third_party_sso_loggedin_url),
                            getString(R.string.third_party_sso_non_loggedin_url), "null", getString(R.string.third_party_sso_client_id))
                            : AppUtil.validateOloUrl(LocationsMap.this, true, true, getString(R.string.olo_loggedin_url),
                            getString(R.string.olo_non_loggedin_url), getString(R.string.olo_redirect_uri), getString(R.string.olo_sso_client_id));
                } else if (screen == EmbeddedBrowser.class) {
                    // Only EmbeddedBrowser gets the URL check; every other screen falls to the
                    // default branch and always opens.
                    valid = new URLValidation(LocationsMap.this).validateUrl();
                } else {
                    valid = true;
                }
                if (valid) {
                    startActivity(new Intent(LocationsMap.this, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        });
    }

    /**
     * Searches by the postal code saved by the list, else around the device location, within the
     * distance chosen in the list's filter (its first entry until one is chosen).
     */
    private class GetStores extends AsyncTask<Void, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(LocationsMap.this)) {
                AppUtil.notConnectedToast(LocationsMap.this);
                // Cancelling before doInBackground means onPostExecute never runs, so the map
                // keeps its previous markers.
                cancel(true);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            String[] distances = getResources().getStringArray(R.array.distance_array);
            String index = AppUtil.getStringToPrefs(LocationsMap.this, "distance");
            // The pref holds an index into distance_array, not a distance. Example: pref "1"
            // parses entry 1 of the array, and no pref uses entry 0.
            double maxDistance = Double.parseDouble(distances[index == null ? 0 : Integer.parseInt(index)]);
            String postalCode = AppUtil.getStringToPrefs(LocationsMap.this, "postal_Code");
            String storeGroupCode = AppUtil.getLocationStoreGroupCode(LocationsMap.this);
            try {
                // The location is looked up even when a postal code will be used, so the
                // info-window listener can still pass a real last location to the details screen.
                mLocation = AppUtil.getBestLocation(LocationsMap.this,
                        (LocationManager) getSystemService(Context.LOCATION_SERVICE));
                // A saved non-empty postal code takes precedence over the device location.
                if (postalCode != null && postalCode.length() > 0) {
                    return AppUtil.sPxAPI.nearbyLocationsForPostalCode(LocationsMap.this, postalCode, maxDistance, null, storeGroupCode);
                }
                if (mLocation == null) {
                    // With neither a postal code nor a location, null is returned and
                    // onPostExecute shows the no-locations text.
                    return null;
                }
                return AppUtil.sPxAPI.nearbyLocations(LocationsMap.this, mLocation.getLatitude(), mLocation.getLongitude(),
                        maxDistance, null, storeGroupCode);
            } catch (Exception e) {
                // Any failure is returned as the result rather than thrown, and onPostExecute
                // treats it like an empty result.
                return e;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Old markers are removed first, so each search fully replaces the previous one, even
            // when it finds nothing.
            map.clear();
            mMarkerStores.clear();
            // An Exception or a null result is not a List, so both fall into the no-locations
            // case.
            List<Store> stores = result instanceof List ? (List<Store>) result : null;
            if (stores == null || stores.isEmpty()) {
                noLocations.setVisibility(View.VISIBLE);
                return;
            }
            noLocations.setVisibility(View.GONE);
            String storeCode = getIntent().getStringExtra("storeCode");
            LatLng centre = null;
            for (Store store : stores) {
                // A store without coordinates gets no marker and cannot become the centre.
                if (store.getLatitude() == null || store.getLongitude() == null) {
                    continue;
                }
                LatLng position = new LatLng(store.getLatitude(), store.getLongitude());
                String distance = AppUtil.formatDistance(store.getDistance());
                Marker marker = map.addMarker(new MarkerOptions().position(position).title(store.getName())
                        .snippet(distance == null ? null : distance + getString(R.string.distance_detail_units)));
                mMarkerStores.put(marker, store);
                // The first placed store is the default centre, and a store whose code equals the
                // storeCode extra replaces it. Example: stores A, B and C with storeCode "B"
                // centre on B; with no extra they centre on A, because equals(null) is false.
                if (centre == null || store.getCode().equals(storeCode)) {
                    centre = position;
                }
            }
            // centre stays null only when every store lacked coordinates, and then the camera
            // stays where it was.
            if (centre != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 12.0f));
            }
        }
    }
}
