/*
 * Shows a list of stores near either the device's location or a typed postal code, on a screen
 * built on DrawerActivity. onCreate builds the views and the adapter over groupData. onResume
 * checks location permissions and restores the saved distance choice, and either choice leads to a
 * search. The spinner listener stores the radius in maxDistance and starts GetNearbyLocations or
 * GetNearbyLocationsPostalCode. Those background tasks call the API and, on a non-empty result,
 * set mStores and rebuild groupData through fillData. The position of a clicked row then indexes
 * mStores. Location listeners are registered in checkPermission and onRequestPermissionsResult,
 * and each removes itself and its sibling on the first fix; onPause also removes them.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationsList extends DrawerActivity implements SimpleGestureFilter.SimpleGestureListener {
    /**
     * Keys of each row map; the adapter binds NAME to location_name and DISTANCE to
     * location_distance in that order.
     */
    static final private String NAME = "NAME";
    static final private String DISTANCE = "DISTANCE";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static public final int MULTIPLE_PERMISSIONS = 10;
    /**
     * Last spinner position, also written as a string under the "distance" preference so onResume
     * can restore it.
     */
    static private int mPos;
    static private ToggleButton select;
    // Search radius, taken from the distance spinner
    static private double maxDistance;
    /**
     * At or below this API level the search field is left-aligned with a text hint and icon
     * instead of being centred.
     */
    private static final int MIN_SUPPORTED_VERSION = 11;
    /**
     * Rows shown by the adapter, one map per store; the adapter holds this same list, so it is
     * changed in place and followed by notifyDataSetChanged, never replaced.
     */
    private final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    public RecyclerAdapter mAdapter;
    /**
     * Read by the spinner listener and the search tasks; refreshed only in initialUISetup and
     * validateLocationServices, so it can lag behind the system setting.
     */
    public boolean isGPSEnabled = true;
    RelativeLayout no_zip_code_rl;
    RelativeLayout no_location_rl;
    RelativeLayout no_location_services_rl;
    SharedPreferences pref;
    TextView no_locations;
    TextView no_zip_code;
    TextView no_location_service;
    LinearLayout search_bar_ll;
    EditText ed_search;
    ImageButton ed_cancel;
    Button btn_cancel;
    String[] permissions = {android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Reference point for the row last clicked: the saved device location, else lastLocation,
     * possibly null.
     */
    Location l;
    private SimpleGestureFilter detector;
    private LocationManager locationManager;
    private LocationListener gpsLocationListener;
    private LocationListener networkLocationListener;
    /**
     * Fallback when AppUtil.getMyLastLocation returns null; set from getBestLocation or a
     * listener's fix, and cleared when AppUtil.locationTooOld rejects it.
     */
    private Location lastLocation;
    /**
     * Store list behind the rows; fillData adds rows in list order, so a row position indexes this
     * list directly. It stays null until a search succeeds.
     */
    private List<Store> mStores;
    /**
     * Store group passed to every nearby-store API call; re-read in onResume so a changed group
     * takes effect on return.
     */
    private String mLocationStoreGroupCode;
    private RecyclerView mRecyclerView;
    ImageView map_FAB;
    boolean isSignedIn;

    /**
     * Needs locationManager to be set already, because it queries the GPS provider below; onCreate
     * assigns it first. The listeners wired here use mAdapter, which onCreate creates afterwards,
     * but they only run on user actions once onCreate has finished.
     */
    private void initialUISetup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.locations_list, null, false);
        titleTextView.setText(getResources().getString(R.string.locations_list_title));
        filetrLabel.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        // The inflated list layout goes in at index 0 of the drawer's frame, under anything
        // already there.
        frameLayout.addView(contentView, 0);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        ed_search = (EditText) findViewById(R.id.ed_Search);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        ed_cancel = (ImageButton) findViewById(R.id.ed_cancel);
        no_locations = (TextView) findViewById(R.id.no_locations);
        no_zip_code = (TextView) findViewById(R.id.no_zip_locations);
        no_location_service = (TextView) findViewById(R.id.no_location_service);
        search_bar_ll = (LinearLayout) findViewById(R.id.search_bar);
        no_zip_code_rl = (RelativeLayout) findViewById(R.id.no_zipcode_location_lay);
        no_location_rl = (RelativeLayout) findViewById(R.id.no_location_lay);
        no_location_services_rl = (RelativeLayout) findViewById(R.id.no_location_service_lay);
        map_FAB = (ImageView) findViewById(R.id.fab_places);
        // A fresh screen starts with an empty field, so the saved postal code is reset to null and
        // later screens do not see a stale code.
        if (ed_search.getText().toString().trim().length() == 0) {
            AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code", null);
        }
        select = (ToggleButton) findViewById(R.id.locationbtn);
        // Marks this screen's tab as current; clicks are disabled so the tab cannot reselect
        // itself.
        select.setPressed(true);
        select.setClickable(false);
        tabUI();

        ed_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The radius spinner is disabled while the user types, and re-enabled by the
                // search action or the cancel button.
                if (hasFocus) {
                    btn_cancel.setVisibility(View.VISIBLE);
                    spinner.setEnabled(false);
                    ed_search.setGravity(Gravity.LEFT);
                }
            }
        });
        ed_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon appears once the text is non-empty and is hidden again only by
                // the clear icon or the cancel button.
                if (ed_search.length() > 0) {
                    ed_cancel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ed_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the text but keeps focus and reopens the keyboard, so the user can type a
                // new code at once.
                ed_search.setText("");
                ed_cancel.setVisibility(View.GONE);
                ed_search.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        LocationsList.this.INPUT_METHOD_SERVICE);
                imm.showSoftInput(ed_search, InputMethodManager.SHOW_IMPLICIT);

            }
        });

        ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // The trimmed text is saved under postal_Code before the empty check, so an empty
                // search also stores an empty code. Rows are cleared here and redrawn when the
                // postal task calls fillData.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ed_search.clearFocus();
                    spinner.setEnabled(true);
                    no_location_services_rl.setVisibility(View.GONE);
                    groupData.clear();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            LocationsList.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
                    AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code", ed_search.getText().toString().trim());
                    if (ed_search.getText().toString().trim().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LocationsList.this);
                        builder.setMessage("Zip/Postal code cannot be empty");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });
                        builder.show();
                    } else {
                        new GetNearbyLocationsPostalCode().execute();
                    }

                }
                // Returning false leaves the editor's own handling of the action in place.
                return false;
            }
        });


        // Leaves postal code mode: it resets the field, stores the empty code and reloads by
        // device location, or shows the location-services panel when GPS was off at the last
        // check.
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same version split as the initial setup, so the field looks the same after a
                // cancel as on first launch.
                if (Build.VERSION.SDK_INT <= MIN_SUPPORTED_VERSION) {
                    ed_search.setGravity(Gravity.LEFT);
                    ed_search.setHint("Search by ZIP");
                } else {


                    ed_search.setGravity(Gravity.CENTER);
                }
                ed_search.setText("");
                ed_search.clearFocus();
                btn_cancel.setVisibility(View.GONE);
                spinner.setEnabled(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        LocationsList.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
                ed_cancel.setVisibility(View.GONE);
                no_zip_code_rl.setVisibility(View.GONE);
                AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code", ed_search.getText().toString().trim());

                // Uses the saved device location first and this screen's own last fix second; both
                // can be null.
                Location l = AppUtil.getMyLastLocation(LocationsList.this);
                if (l == null) {
                    l = lastLocation;
                }
                groupData.clear();
                mAdapter.notifyDataSetChanged();
                if (!isGPSEnabled) {
                    no_location_services_rl.setVisibility(View.VISIBLE);
                } else {
                    new GetNearbyLocations(l).execute();
                }

            }
        });
        map_FAB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing map screen forward instead of stacking a new
                // one.
                startActivity(new Intent(LocationsList.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        // With GPS off at startup, the services panel replaces the "no locations" panel.
        if (!isGPSEnabled) {
            no_location_services_rl.setVisibility(View.VISIBLE);
            no_location_rl.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT <= MIN_SUPPORTED_VERSION) {
            ed_search.setGravity(Gravity.LEFT);
            ed_search.setText("");
            ed_search.setHint("Search by ZIP");
            ed_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
        }
        //show the bottom menu when enabled
        boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
        // With the bottom bar hidden, the map button gets fixed 20-pixel right and bottom margins
        // instead.
        if(isBottombarButtonEnabled){
            LinearLayout linearBottom = (LinearLayout)findViewById(R.id.bottombar);
            linearBottom.setVisibility(View.VISIBLE);
        }
        else
        {
            //reseting the FAB Button
            FrameLayout.LayoutParams mapparams = (FrameLayout.LayoutParams )map_FAB.getLayoutParams();
            mapparams.setMargins(0, 0, 20, 20);
            map_FAB.setLayoutParams(mapparams);
        }
    }

    /**
     * Runs from initialUISetup and again on every onResume, so signing in or out elsewhere changes
     * the tabs when the user comes back. Account and home buttons appear only for a signed-in
     * user; otherwise the tab preferences are applied with false. The fourth slot is set up in
     * both cases.
     */
    public void tabUI() {
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        if (isSignedIn) {
            Button btn = (Button) findViewById(R.id.accountbtn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LocationsList.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
            //intializing home button.
            Button btn1 = (Button) findViewById(R.id.homebtn);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(LocationsList.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
        } else {
            AppUtil.tab_Preferences(this, false);
        }
        fourthTabConfig();
    }

    /**
     * Chooses what fills the fourth bottom slot, in this priority. The third-party SSO button
     * comes first. Next, when rewards are enabled, the rewards button, shown only to a signed-in
     * user. Next, the Olo SSO button when Olo is configured. Last, the embedded browser button
     * when enabled. With rewards enabled and no user signed in, this method makes no button
     * visible.
     */
    public void fourthTabConfig() {
        /**
         * globaly showing the button as a hidden parameter and setting it to visible
         * based on the condition
         */
        // Third party SSO configuration
        Boolean isThirdpartySSOConfiguration = new Boolean(getResources().getBoolean(R.bool.is_third_party_sso_enabled));
        if (isThirdpartySSOConfiguration) {
            Button btn = (Button) findViewById(R.id.btnThirdPartySso);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Just validating whether third party sso redirect url is empty can be verified

                    if (AppUtil.validateOloUrl(LocationsList.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled), getResources().getString(R.string.third_party_sso_loggedin_url), getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                        Intent intentToOloBrowser = new Intent(LocationsList.this, OloSSO.class);
                        intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(intentToOloBrowser);
                    }
                }
            });

        }

        //making reward Yourself button for bottombar menu
        else {
            Button btn = (Button) findViewById(R.id.tgRewardYourself);
            boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled);
            // Re-read here so the rewards button reflects the current sign-in state even when
            // called on its own.
            isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
            if (isBottombarRewardsButtonEnabled) {
                if (isSignedIn) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(LocationsList.this, RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        }
                    });
                }
            } else {
                Button embeddedBrowserButton = (Button) findViewById(R.id.embeddedbrowserbtn);
                Boolean isBrowserEnabled = getResources().getBoolean(R.bool.embedded_browser_enabled);
                Boolean isOloConfiguration = getResources().getBoolean(R.bool.is_olo_configuration_enabled);
                final Button oloSsoButton = (Button) findViewById(R.id.olossobtn);
                // Check for Olo configuration

                if (!isOloConfiguration) {
                    if (isBrowserEnabled) {
                        embeddedBrowserButton.setVisibility(View.VISIBLE);
                        embeddedBrowserButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                URLValidation urlValidator = new URLValidation(LocationsList.this);
                                // Multi-SSO takes precedence over the single embedded browser; URL
                                // validation only applies to the single browser.
                                if (getResources().getBoolean(R.bool.is_multisso_configured)) {
                                    startActivity((new Intent(LocationsList.this, MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)));
                                } else {
                                    boolean isUrlValid = urlValidator.validateUrl();
                                    if (isUrlValid) {
                                        startActivity((new Intent(LocationsList.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)));
                                    }
                                }
                            }
                        });
                    }
                } else {
                    //globaly making the button visible
                    oloSsoButton.setVisibility(View.VISIBLE);
                    oloSsoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            //Just validating whether olo redirect url is empty can be verified
                            if (AppUtil.validateOloUrl(LocationsList.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                                Intent intentToOloBrowser = new Intent(LocationsList.this, OloSSO.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                startActivity(intentToOloBrowser);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Order matters here. The API object is restored before initialUISetup, because tabUI asks it
     * for sign-in state. The location manager is set before initialUISetup queries the GPS
     * provider. The adapter starts with mStores still null, and clicks do nothing until a search
     * fills it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        detector = new SimpleGestureFilter(this, this);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // Records this screen as the current locations tab; onResume writes it again.
        AppUtil.saveStringToPrefs(LocationsList.this, "locations_tab", "1");
        initialUISetup();
        lastLocation = null;
        mAdapter = new RecyclerAdapter(LocationsList.this, groupData, R.layout.location_item, new String[]{NAME, DISTANCE}, new int[]{R.id.location_name, R.id.location_distance}, mStores);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new RecyclerAdapter.ClickListener() {

            @Override
            public void onItemClick(int position, View v) {
                // Clicks before any successful search are ignored, including on the "waiting for
                // location" placeholder row.
                if (mStores != null) {
                    Store location = mStores.get(position);
                    l = AppUtil.getMyLastLocation(LocationsList.this);
                    if (l == null) {
                        l = lastLocation;
                    }
                    Intent intent = new Intent(LocationsList.this, LocationsDetails.class);
                    Bundle extras = new Bundle();
                    // With no postal code typed, the device location goes along as the reference
                    // point, or the store's own coordinates when no location is known. With a
                    // postal code, the store's own coordinates are sent instead.
                    if (ed_search.getText().length() <= 0) {
                        extras.putSerializable("store", location);
                        extras.putDouble("last_location_long", l != null ? l.getLongitude() : location.getLongitude());
                        extras.putDouble("last_location_lat", l != null ? l.getLatitude() : location.getLatitude());
                    }
                    if (ed_search.getText().length() > 0) {
                        extras.putSerializable("store", location);
                        extras.putDouble("last_location_long", location.getLongitude());
                        extras.putDouble("last_location_lat", location.getLatitude());
                    }
                    intent.putExtras(extras);
                    // Sets the "activity" preference to "list" before opening the details screen.
                    AppUtil.saveStringToPrefs(LocationsList.this, "activity", "list");
                    startActivity(intent);

                }
            }
        });

        // The spinner items come from distance_array; the selection listener is attached last,
        // once the adapter and views it touches exist.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.distance_array, R.layout.distance_filter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

    }


    /**
     * Rebuilds the rows from a non-empty list, one row per store in the same order. A null or
     * empty list leaves the existing rows as they are and only refreshes the view. The adapter is
     * notified after each row, not once at the end.
     */
    private void fillData(List<Store> locs) {
        if (locs != null && locs.size() != 0) {
            groupData.clear();
            for (Store location : locs) {

                addLocation(location);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each listener is single-use. Its first fix removes both the GPS and the network listener, so
     * whichever provider answers first drives the search. The coordinates are then saved through
     * AppUtil.updateMyLocation.
     */
    private LocationListener createListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                unregisterLocationListeners();

                lastLocation = location;
                AppUtil.updateMyLocation(getApplicationContext(), lastLocation.getLatitude(), lastLocation.getLongitude());

                // The store lookup runs in the background. On any failure the fix is still stored,
                // but the list is left untouched.
                new GetNearbyLocations(lastLocation).execute();
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }

    /**
     * The map is added to groupData before it is filled; the same object is referenced, so the row
     * gets both values. The distance text comes from AppUtil.formatDistance.
     */
    private void addLocation(Store location) {
        Map<String, String> curGroupMap = new HashMap<String, String>();
        groupData.add(curGroupMap);
        curGroupMap.put(NAME, location.getName());
        curGroupMap.put(DISTANCE, AppUtil.formatDistance(location.getDistance()));
    }

    /**
     * Setting the fields to null makes repeated calls harmless and lets checkPermission register
     * new listeners afterwards.
     */
    private void unregisterLocationListeners() {
        if (locationManager != null) {
            if (gpsLocationListener != null) {
                locationManager.removeUpdates(gpsLocationListener);
                gpsLocationListener = null;
            }

            if (networkLocationListener != null) {
                locationManager.removeUpdates(networkLocationListener);
                networkLocationListener = null;
            }
        }
    }

    /**
     * Listeners are removed so no fixes arrive while the screen is hidden. Resetting stopPopup to
     * false lets the next resume check permissions again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        select.setPressed(true);
        unregisterLocationListeners();
        AppUtil.saveBoolToPrefs(getApplicationContext(), "stopPopup", false);

    }

    /**
     * Stores the API object so onCreate can restore it after the process is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change puts the screen back in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The permission dialog pauses and resumes this screen. onResume calls checkPermission and the
     * dialog appears. onPause sets stopPopup to false, then onRequestPermissionsResult sets it to
     * true. The resume that follows skips the check, so the user is not asked again in a loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!AppUtil.getBoolToPrefs(getApplicationContext(), "stopPopup")) {
            checkPermission(this);
        }
        mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);
        if (ed_search.getText().toString().trim().length() == 0) {
            AppUtil.saveStringToPrefs(LocationsList.this, "postal_Code", null);
        }
        // setSelection does not report a position the spinner already holds. Example: saved "2"
        // with the spinner at 2 means the listener will not fire, so the reload happens here. With
        // the spinner at 0, setSelection(2) below fires the listener, and the listener reloads.
        if (pref.getString("distance", null) != null && Integer.valueOf(pref.getString("distance", null)) == spinner.getSelectedItemPosition()) {
            validateLocationServices();


        }
        if (pref.getString("distance", null) != null) {

            spinner.setSelection(Integer.valueOf(pref.getString("distance", null)));
        }
        select.setPressed(true);
        AppUtil.saveStringToPrefs(LocationsList.this, "locations_tab", "1");
        tabUI();
        // Resets the drawer's current position before loadMenu rebuilds the menu.
        currentPosition = -1;
        loadMenu();


    }

    /**
     * Refreshes the GPS state and clears the rows, then reloads. With GPS on it also runs the
     * check-in lookup, then searches by postal code if one is typed, or by location otherwise.
     * With GPS off only the postal code search is possible; without a code the services panel is
     * shown.
     */
    private void validateLocationServices() {
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        groupData.clear();
        mAdapter.notifyDataSetChanged();
        if (isGPSEnabled) {
            no_location_services_rl.setVisibility(View.GONE);
            Location l = AppUtil.getMyLastLocation(LocationsList.this);
            if (l == null) {
                l = lastLocation;
            }
            // Runs alongside the list search, with the check-in radius from resources rather than
            // the spinner radius.
            new GetNearByLocationDashboard(l, Double.parseDouble(getResources().getString(R.string.check_in_distance))).execute();
            try {
                if (ed_search.length() > 0) {
                    no_zip_code_rl.setVisibility(View.GONE);
                    new GetNearbyLocationsPostalCode().execute();
                    ed_search.setSelected(false);
                } else {
                    // Shown until the location task finishes; the task hides it if stores come
                    // back.
                    no_location_rl.setVisibility(View.VISIBLE);
                    new GetNearbyLocations(l).execute();
                }
            } catch (Exception e) {

            }
        } else {
            try {
                if (ed_search.length() > 0) {
                    no_zip_code_rl.setVisibility(View.GONE);
                    new GetNearbyLocationsPostalCode().execute();
                    ed_search.setSelected(false);
                } else {
                    no_location_services_rl.setVisibility(View.VISIBLE);
                    no_location_rl.setVisibility(View.GONE);
                }
            } catch (Exception e) {

            }
        }

    }


    /**
     * Each selection clears the rows and saves the position with commit, which writes
     * synchronously. It sets the radius, then searches by postal code if one is typed, or by
     * location if GPS was on at the last check.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent,
                                   View view, int pos, long id) {
            Location l = AppUtil.getMyLastLocation(LocationsList.this);
            groupData.clear();
            no_zip_code_rl.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            mPos = pos;
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("distance", String.valueOf(mPos));
            edit.commit();
            select.setPressed(true);
            if (l == null) {
                l = lastLocation;
            }

            // The selected item is the search radius
            try {
                // Example: an item "25" gives 25.0. A label that is not a number is ignored, and
                // maxDistance keeps its earlier value, 0.0 if never set.
                maxDistance = Double
                        .valueOf(parent.getItemAtPosition(pos).toString());
            } catch (NumberFormatException e) {

            }
            try {
                if (ed_search.length() > 0) {
                    no_zip_code_rl.setVisibility(View.GONE);
                    new GetNearbyLocationsPostalCode().execute();
                    ed_search.setSelected(false);
                } else {
                    if (isGPSEnabled) {
                        no_location_services_rl.setVisibility(View.GONE);
                        new GetNearbyLocations(l).execute();
                        // The check-in lookup runs with every location search started here, not
                        // just the first.
                        new GetNearByLocationDashboard(l, Double.parseDouble(getResources().getString(R.string.check_in_distance))).execute();
                    } else {
                        no_location_services_rl.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {

            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

    /**
     * Looks up stores within the check-in radius given at construction. When GPS is on at
     * completion, it saves the first store's code under the "store" preference. Failures and empty
     * lists save nothing.
     */
    private class GetNearByLocationDashboard extends AsyncTask<Location, Void, Object> {
        List<Store> mLocations = null;
        private final Location dLocation;
        private final double max_distance;

        public GetNearByLocationDashboard(Location location, double check_distance) {
            this.dLocation = location;
            this.max_distance = check_distance;

        }

        @Override
        protected Object doInBackground(Location... params) {
            try {
                // A null location or a failed call ends up here and is returned as the result
                // rather than thrown.
                mLocations = AppUtil.sPxAPI.nearbyLocations(LocationsList.this, dLocation.getLatitude(), dLocation.getLongitude(),
                        max_distance, null, mLocationStoreGroupCode);
            } catch (Exception e) {
                return e;
            }
            return mLocations;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof Exception) {

            } else {
                if (isGPSEnabled) {
                    if (mLocations != null && !mLocations.isEmpty()) {
                        AppUtil.saveStringToPrefs(LocationsList.this, "store", mLocations.get(0).getCode());
                    }

                }
            }
        }
    }

    /**
     * Searches around one location using the static maxDistance as it stands when the background
     * step runs. Its result goes to the UI thread, which picks the panel or rebuilds the rows.
     */
    private class GetNearbyLocations extends AsyncTask<Location, Void, Object> {
        private final Location mLocation;
        List<Store> mLocations = null;

        public GetNearbyLocations(Location location) {
            this.mLocation = location;

        }

        @Override
        protected Object doInBackground(Location... params) {
            try {
                // Any exception, including one caused by a null location, is returned as the
                // result, and onPostExecute then leaves the screen unchanged.
                mLocations = AppUtil.sPxAPI.nearbyLocations(LocationsList.this, mLocation.getLatitude(), mLocation.getLongitude(),
                        maxDistance, null, mLocationStoreGroupCode);
            } catch (Exception e) {
                return e;
            }
            return mLocations;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof Exception) {

            } else {
                // GPS off hides the zip panel in favour of the services panel, even when stores
                // were found.
                if (!isGPSEnabled) {
                    no_location_services_rl.setVisibility(View.VISIBLE);
                    no_zip_code_rl.setVisibility(View.GONE);
                }
                if (mLocations == null || mLocations.size() == 0) {

                    no_location_rl.setVisibility(View.VISIBLE);
                    // isShown is true only if the services panel and all its ancestors are
                    // visible; in that case it takes precedence over the "no locations" message.
                    if (no_location_services_rl.isShown()) {
                        no_location_rl.setVisibility(View.GONE);
                    }
                } else {
                    no_location_rl.setVisibility(View.GONE);
                    // mStores is set before fillData so row positions and click lookups refer to
                    // the same list.
                    mStores = mLocations;
                    fillData(mLocations);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Searches by the typed postal code with the current radius. It reports an error as a dialog
     * or a toast, and an empty result through the zip panel.
     */
    private class GetNearbyLocationsPostalCode extends AsyncTask<Location, Void, Object> {
        List<Store> mLocations = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling before the background step means onPostExecute is not called, so the
            // offline toast is the only feedback.
            if (AppUtil.isConnected(LocationsList.this) == false) {
                AppUtil.notConnectedToast(LocationsList.this);
                cancel(true);
            }

        }

        @Override
        protected Object doInBackground(Location... params) {
            try {
                // The text is read on the background thread when the task runs, not when it was
                // started. Only IOException and PxException are caught.
                mLocations = AppUtil.sPxAPI.nearbyLocationsForPostalCode(LocationsList.this, ed_search.getText().toString(),
                        maxDistance, null, mLocationStoreGroupCode);
            } catch (IOException | PxException e) {
                return e;
            }
            return mLocations;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof Exception) {

                // An exception whose text contains "invalid" gets a dialog; any other failure
                // shows its message in a long toast.
                if (result.toString().contains("invalid")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LocationsList.this);
                    builder.setMessage("Error:Invalid zipcode or unrecognized postal code");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }

                    });
                    builder.show();
                } else {
                    Exception exception = (Exception) result;

                    CharSequence message = exception.getMessage();
                    Toast.makeText(LocationsList.this, message, Toast.LENGTH_LONG).show();


                }

            } else {
                // An empty result shows the zip panel and hides the general "no locations" panel,
                // which refers to location searches.
                if (mLocations == null || mLocations.size() == 0) {
                    no_zip_code_rl.setVisibility(View.VISIBLE);
                    no_location_rl.setVisibility(View.GONE);
                } else {
                    no_location_rl.setVisibility(View.GONE);
                    mStores = mLocations;
                    fillData(mLocations);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onSwipe(int direction) {
        // SWIPE_UP hides the search bar and SWIPE_DOWN shows it; other values are ignored.
        switch (direction) {
            case SimpleGestureFilter.SWIPE_UP:
                search_bar_ll.setVisibility(View.GONE);
                break;
            case SimpleGestureFilter.SWIPE_DOWN:
                search_bar_ll.setVisibility(View.VISIBLE);
                break;

        }
    }

    @Override
    public void onDoubleTap() {
    }

    /**
     * Every touch goes to the gesture filter before the views see it, so a swipe over the list
     * still toggles the search bar. Returning the normal dispatch result leaves scrolling and
     * clicks working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public boolean onDown(MotionEvent e) {
        // Returns false, so a down event is not consumed here.
        return false;
    }

    /**
     * Gathers the permissions that are not yet granted and requests them in one dialog. It returns
     * true only when none are missing; onResume ignores the value.
     */
    private boolean checkPermission(Activity act) {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<String>();
        // The granted branch runs once for every permission already held. With both held, stores
        // are fetched twice, and the second pass removes the first pass's listeners before
        // registering its own.
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(act, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            } else {
                unregisterLocationListeners();
                // Takes the best stored fix from AppUtil.getBestLocation and registers a GPS
                // listener for a fresh one.
                lastLocation = AppUtil.getBestLocation(LocationsList.this, locationManager);
                gpsLocationListener = createListener();
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);

                // With a fix that is too old, it also listens on the network provider and shows a
                // single "waiting" row until a listener's first fix starts the search.
                if (AppUtil.locationTooOld(lastLocation)) {
                    lastLocation = null;
                    groupData.clear();

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                    networkLocationListener = createListener();

                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                    Map<String, String> curGroupMap = new HashMap<String, String>();
                    groupData.add(curGroupMap);
                    curGroupMap.put(NAME, getString(R.string.waiting_for_location_text));
                    curGroupMap.put(DISTANCE, "");

                    mAdapter.notifyDataSetChanged();
                } else {
                    // A recent enough fix is used at once, so the listeners just registered are
                    // removed and the search uses that fix.
                    unregisterLocationListeners();
                    new GetNearbyLocations(lastLocation).execute();
                }
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(act, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtil.saveBoolToPrefs(getApplicationContext(), "stopPopup", false);
    }


    /**
     * Only the first result is checked, which belongs to the first permission in the request.
     * stopPopup is set whether or not access was granted, so the next resume does not show the
     * dialog again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case MULTIPLE_PERMISSIONS: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The same handling as the granted branch of checkPermission: use a recent
                    // stored fix, or listen on both providers and show the waiting row.
                    lastLocation = AppUtil.getBestLocation(LocationsList.this, locationManager);
                    gpsLocationListener = createListener();
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);

                    if (AppUtil.locationTooOld(lastLocation)) {
                        lastLocation = null;
                        groupData.clear();

                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                        networkLocationListener = createListener();

                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
                        Map<String, String> curGroupMap = new HashMap<String, String>();
                        groupData.add(curGroupMap);
                        curGroupMap.put(NAME, getString(R.string.waiting_for_location_text));
                        curGroupMap.put(DISTANCE, "");

                        mAdapter.notifyDataSetChanged();
                    } else {
                        unregisterLocationListeners();
                        new GetNearbyLocations(lastLocation).execute();
                    }

                }
                AppUtil.saveBoolToPrefs(getApplicationContext(), "stopPopup", true);
            }
            break;


        }

    }

}
