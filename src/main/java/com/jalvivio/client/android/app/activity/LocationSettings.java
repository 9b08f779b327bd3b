/*
 * Drives a settings screen whose main checkbox follows whether the GPS provider is on and starts a
 * Geofencing run with that flag, plus a second checkbox saved under the gcm_checkbox_mode pref.
 * Its state lives in the string prefs location_geofence and location_service, which the click
 * handlers, onResume, checkSettings and a one-second Timer poll all read and write. Once location
 * permission is granted, GetRegions fetches region definitions off the UI thread and shows the
 * geofence rows only when that list is non-empty. setupUI must run before anything touches
 * chk_location_settings, and the poll shares isGPSEnabled and locationManager with the UI thread.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationSettings extends DrawerActivity{
    private static final String TAG = Geofencing.class.getSimpleName();
    private CheckBox chk_location_settings;
    private LocationManager locationManager;
    /**
     * Last read state of the GPS provider, written by onCreate, onResume and the poll thread, and
     * read by the click handler and permission paths instead of a fresh query.
     */
    private boolean isGPSEnabled = false;
    /**
     * startTimerTask and stopTimerTask treat null as no timer, so repeated starts never create a
     * second one.
     */
    private Timer timer;
    private CheckBox gcm_notification_checkbox;
    private String gcm_checkbox_State;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int MULTIPLE_PERMISSIONS = 10;

    private LinearLayout geofencetextLayout, geofencetoggleLayout;


    /**
     * checkPermission asks for whichever of these is not yet granted, all in a single request.
     */
    String[] permissions = new String[]{
             android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setupUI, because checkPermission inside it uses isGPSEnabled to set the
        // checkbox and start geofencing.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        AppUtil.PREF = 3;
        AppUtil.saveIntegerToPrefs(getApplicationContext(), "location_settings", 3);
        // Restores the API object that onSaveInstanceState stored, so GetRegions still has it
        // after the activity is recreated.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
        setupUI();
    }

    public void setupUI() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added to the inherited frameLayout at index 0; the
        // activity-level findViewById calls below only find these views after that addView.
        View contentView = inflater.inflate(R.layout.location_settings, null, false);

        RelativeLayout location_set_header = (RelativeLayout) contentView.findViewById(R.id.location_set_header);
        location_set_header.setVisibility(View.GONE);

        Intent intent = getIntent();
        titleTextView.setText(intent.getStringExtra("title"));

        LinearLayout bottombar = (LinearLayout) contentView.findViewById(R.id.bottombar);
        bottombar.setVisibility(View.GONE);
        frameLayout.addView(contentView, 0);
        chk_location_settings = (CheckBox) findViewById(R.id.location_setting_checkbox);
        geofencetextLayout = (LinearLayout) findViewById(R.id.layout_geofencetext);
        geofencetoggleLayout = (LinearLayout) findViewById(R.id.layout_geofence);

        gcm_notification_checkbox = (CheckBox)findViewById(R.id.gcm_notification_checkbox);
        // Only the exact strings true and false change the checkbox; with no saved value the
        // layout's default state stays.
        if(AppUtil.getStringToPrefs(this, "gcm_checkbox_mode")!= null){
            gcm_checkbox_State = AppUtil.getStringToPrefs(this, "gcm_checkbox_mode");
            if(gcm_checkbox_State.equals("true")){
                gcm_notification_checkbox.setChecked(true);
            }
            if(gcm_checkbox_State.equals("false")){
                gcm_notification_checkbox.setChecked(false);
            }
        }
        // Runs before the pref checks below, which may then overwrite the checkbox state it set.
        checkPermission(this);
        // With no location_geofence pref yet, neither the poll nor checkSettings runs here; false
        // is what onCheckboxClicked saves when the box is unticked, so the poll then watches for
        // GPS changes.
        if (AppUtil.getStringToPrefs(this, "location_geofence") != null) {
            if (AppUtil.getStringToPrefs(this, "location_geofence").equals("false")) {
                startTimerTask();
                checkSettings();
            } else {
                stopTimerTask();
                chk_location_settings.setChecked(true);
            }
        }
    }


    /**
     * Saves the new state as a string; only ticking calls AppUtil.registerBackground, while
     * unticking just stores false.
     */
    public void ongcmCheckboxClicked(View view) {
        gcm_notification_checkbox = (CheckBox)view;
        if(gcm_notification_checkbox.isChecked()){
            AppUtil.saveStringToPrefs(this, "gcm_checkbox_mode", "true");
            AppUtil.registerBackground(this);
        }else{
            AppUtil.saveStringToPrefs(this, "gcm_checkbox_mode", "false");
        }
    }

    /**
     * Ticking with GPS off shows an alert whose OK unticks the box again and saves no pref;
     * ticking with GPS on starts geofencing and saves true; unticking saves false, passes null for
     * location_service, starts geofencing with false and starts the poll if none is running.
     */
    public void onCheckboxClicked(View view) {
                chk_location_settings = (CheckBox) view;
        if(chk_location_settings.isChecked()) {
            if(!isGPSEnabled){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.location_settings_alert_title);
                builder.setMessage(R.string.location_settings_alert_message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        chk_location_settings.setChecked(false);
                    }
                });
                builder.show();
                startGeofence(false);
            } else {
                startGeofence(true);
                AppUtil.saveStringToPrefs(this, "location_geofence" , String.valueOf(chk_location_settings.isChecked()));
            }
        }
        else{
            AppUtil.saveStringToPrefs(this, "location_geofence", String.valueOf(chk_location_settings.isChecked()));
            AppUtil.saveStringToPrefs(this, "location_service", null);
            startGeofence(false);
            if (timer == null) {
                startTimerTask();
            }
        }
    }

    /**
     * Builds a new Geofencing object on every call and passes the flag straight through.
     */
    public void startGeofence(boolean locationSettings){
        Geofencing geofence = new Geofencing(this,locationSettings);
        geofence.startGeofence();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Re-read because GPS may have changed in system settings while the screen was hidden; the
        // checkbox first follows that fresh state.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        chk_location_settings.setChecked(isGPSEnabled);

        // Exceptions from Geofencing are only logged, and the pref checks below still run.
        try{
            startGeofence(isGPSEnabled);
        }catch(Exception e){
            Log.e("Exception",""+e);
        }

         // false keeps the poll running and lets checkSettings decide the box; any other saved
         // value stops the poll and resyncs the box to GPS before checkSettings.
         if (AppUtil.getStringToPrefs(this, "location_geofence") != null) {
            if (AppUtil.getStringToPrefs(this, "location_geofence").equals("false"))
            {
                if(timer==null){
                    startTimerTask();
                }
                checkSettings();
            }
            else{
                stopTimerTask();
                chk_location_settings.setChecked(isGPSEnabled);
                checkSettings();
            }
        }

    }

    /**
     * A no-op while timer is non-null, so the several callers may call it without checking first.
     */
    public void startTimerTask() {
        if (timer == null) {
            timer = new Timer();
            try {
                // Runs the poll at once and then every 1000 ms until stopTimerTask cancels it. Each
                // start schedules a fresh wrapper, because a TimerTask that has been scheduled once
                // can't be scheduled again.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        timerTask.run();
                    }
                }, 0, 1000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * A cancelled Timer can't be rescheduled, so the field is cleared and the next start builds a
     * new one.
     */
    public void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Stopped before teardown so the poll thread no longer reads the checkbox or writes prefs
        // for this activity.
        stopTimerTask();
        super.onDestroy();
    }

    // Polls the GPS state every second and records changes in the prefs.
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {

            // Runs on the Timer's own thread, not the UI thread, and overwrites the shared
            // locationManager and isGPSEnabled fields each second.
            locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Example: box unticked and GPS off sets location_service to true; a later tick with
            // GPS on and the box still unticked then sets location_geofence to true, which setupUI
            // and onResume treat as geofencing on.
            if (!isGPSEnabled && !chk_location_settings.isChecked()) {
                AppUtil.saveStringToPrefs(LocationSettings.this, "location_service", "true");
            } else if (isGPSEnabled && !chk_location_settings.isChecked()) {
                if (AppUtil.getStringToPrefs(LocationSettings.this, "location_service") != null) {
                    if (AppUtil.getStringToPrefs(LocationSettings.this, "location_service").trim().equals("true")) {
                        AppUtil.saveStringToPrefs(LocationSettings.this, "location_geofence", "true");
                    }
                }
            }
        }
    };

    /**
     * Looks the checkbox up again into a local that shadows the field but is the same view. If
     * location_service is exactly true the box follows GPS; otherwise, null included,
     * locationServices sets it from location_geofence.
     */
    public void checkSettings() {
        CheckBox chk_location_settings = (CheckBox) findViewById(R.id.location_setting_checkbox);
        if (AppUtil.getStringToPrefs(this, "location_service") != null) {
            if (AppUtil.getStringToPrefs(this, "location_service").equals("true")) {
                chk_location_settings.setChecked(isGPSEnabled);
            } else {
                locationServices();
            }
        } else {
            locationServices();
        }
    }


    /**
     * Ticks the box unless location_geofence is exactly false; a missing pref also ticks it.
     */
    private void locationServices() {
        if (AppUtil.getStringToPrefs(this, "location_geofence") != null) {
            if (AppUtil.getStringToPrefs(this, "location_geofence").equals("false")) {
                chk_location_settings.setChecked(false);
            } else {
                chk_location_settings.setChecked(true);
            }
        } else {
            chk_location_settings.setChecked(true);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with onCreate, which reads this key back into AppUtil.sPxAPI.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
        Log.e("onSaveInstanceState", "onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        currentPosition = -1;
        super.onBackPressed();
    }

    /**
     * Collects each location permission not yet granted and requests them together, with the
     * answer arriving in onRequestPermissionsResult. For each permission already granted it starts
     * GetRegions and sets the box and geofencing from the cached GPS state. Returns true only when
     * nothing had to be requested.
     */
    private boolean checkPermission(Activity act) {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for(String p: permissions)
        {
            result = ContextCompat.checkSelfPermission(act,p);
            if(result != PackageManager.PERMISSION_GRANTED)
            {
                listPermissionsNeeded.add(p);
            }else{
                GetRegions getRegionDefinitions = new GetRegions();
                getRegionDefinitions.execute();
                if (isGPSEnabled) {
                    chk_location_settings.setChecked(true);
                    startGeofence(true);
                } else {
                    chk_location_settings.setChecked(false);
                    startGeofence(false);
                }
            }
        }
        if(!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(act,listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:{
                // Only the first result is checked, which belongs to the first permission
                // requested; an empty array, as Android returns when the request is cancelled,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    GetRegions getRegionDefinitions = new GetRegions();
                    getRegionDefinitions.execute();

                    if(isGPSEnabled){
                        chk_location_settings.setChecked(true);
                        startGeofence(true);
                    }else{
                        chk_location_settings.setChecked(false);
                        startGeofence(false);
                    }
                }
                return;
            }
        }
    }

    /**
     * Fetches region definitions with the shared AppUtil.sPxAPI on a background thread, then shows
     * or hides the geofence rows on the UI thread.
     */
    public class GetRegions extends AsyncTask<Void, Void, Object> {
        public RegionDefinitions regionDefinitions;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // AppUtil.sPxAPI must already be set; a caught exception is logged and leaves
                // regionDefinitions null, which becomes the result.
                regionDefinitions = AppUtil.sPxAPI.getRegionDefinitions(LocationSettings.this);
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
            // A null result, from any caught failure, leaves the rows as they were; otherwise at
            // least one region shows them and an empty or missing list hides them.
            if (result != null) {
                RegionDefinitions region = (RegionDefinitions) result;
                List<GeoRegions> geoRegions = region.getGeoRegions();
                if (geoRegions != null && geoRegions.size() > 0) {
                    geofencetextLayout.setVisibility(View.VISIBLE);
                    geofencetoggleLayout.setVisibility(View.VISIBLE);
                }else{
                    geofencetextLayout.setVisibility(View.GONE);
                    geofencetoggleLayout.setVisibility(View.GONE);
                }
            }
            }
        }

}
