/*
 * Receives geofence transition intents from Location Services and reports each entry or exit to
 * the backend as a region event. After an entry it posts a notification when the backend returns a
 * message. IntentService runs onHandleIntent on a worker thread, so geofenceEvent and the blocking
 * API call in regionEvent stay off the main thread. The access token and card number arrive as
 * extras on the pending intent that Geofencing registers. The store code is the request id of the
 * triggering geofence.
 */
package com.jalvivio.client.android.app.activity;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.jalvivio.client.android.api.Coordinates;
import com.jalvivio.client.android.api.Region;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.List;

public class GeofenceIntentService extends IntentService {
	public static final String TRANSITION_INTENT_SERVICE = "ReceiveTransitionsIntentService";
	private static final String TAG = GeofenceIntentService.class
			.getSimpleName();
	private List<Geofence> mGeoList;
	private String message;

	public GeofenceIntentService() {
		super(TRANSITION_INTENT_SERVICE);
	}

	/**
	 * Sends one region event through the shared API object, creating it from the application
	 * context if none exists. If any of the caught exceptions occurs, it is logged and the message
	 * field stays as it was; the method returns that field.
	 */
	private String regionEvent(String access_token, String region_eventtype,
			Region reg, Coordinates co, String printedCardNumber) {
		try {
			if (AppUtil.sPxAPI == null) {
				AppUtil.sPxAPI = AppUtil
						.makeJalvivioAPI(BaseAndroidApp.getAppContext());
			}

			message = AppUtil.sPxAPI.regionEvent(
					BaseAndroidApp.getAppContext(), access_token, co,
					region_eventtype, reg, printedCardNumber);
		} catch (IOException e) {
			Log.e(TAG + ".RegionEvent.doInBackground", e.getMessage(), e);

		} catch (PxException e) {
			Log.e(TAG + ".RegionEvent.doInBackground", e.getMessage(), e);
		} catch (PxInsufficientTokenScopeException e) {
			Log.e(TAG + ".RegionEvent.doInBackground", e.getMessage(), e);
		} catch (PxInvalidTokenException e) {
			Log.e(TAG + ".RegionEvent.doInBackground", e.getMessage(), e);
		}
		return message;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents that carry a location error are dropped without any logging.
		if (!LocationClient.hasError(intent)) {
			geofenceEvent(intent);

		}
	}

	private void generateNotification(String locationId, String address) {
		// Create an explicit Intent for starting an activity

		long when = System.currentTimeMillis();
		// NEW_TASK with CLEAR_TASK starts Home in a fresh task and clears any activities already
		// in it. Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, which is updated in place.
		Intent notifyIntent = new Intent(this, Home.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(
						getResources().getString(R.string.app_name))
				.setContentText(address).setContentIntent(pendingIntent)
				.setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
				.setWhen(when);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The id is the post time cast to int, so notifications posted at different times normally
		// get different ids and do not replace one another.
		notificationManager.notify((int) when, builder.build());
	}

	public void geofenceEvent(Intent intent) {
		int transitionType = LocationClient.getGeofenceTransition(intent);
		String accessToken = intent.getExtras().getString("accessToken");
		String printedCardNumber = intent.getExtras().getString(
				"printedCardNumber");
		Coordinates co = new Coordinates();
		Region reg = new Region();
		// Regions are identified by store code, taken below from the first triggering geofence's
		// request id, which Geofencing set from each region's store code.
		reg.setRegionType("storeCode");

		// Only ENTER and EXIT are handled, and other transition values do nothing; when several
		// geofences trigger together, only the first is reported.
		if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
			mGeoList = LocationClient.getTriggeringGeofences(intent);
			Location currloc = LocationClient.getTriggeringLocation(intent);
			co.setLatitude(currloc.getLatitude());
			co.setLongitude(currloc.getLongitude());
			reg.setStoreCode(mGeoList.get(0).getRequestId());
			String eventMessage = regionEvent(accessToken, "ENTER", reg, co,
					printedCardNumber);
			// A null message posts no notification.
			if (eventMessage != null)
				generateNotification(mGeoList.get(0).getRequestId(), eventMessage);
		} else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
			mGeoList = LocationClient.getTriggeringGeofences(intent);
			Location currloc = LocationClient.getTriggeringLocation(intent);
			co.setLatitude(currloc.getLatitude());
			co.setLongitude(currloc.getLongitude());
			reg.setStoreCode(mGeoList.get(0).getRequestId());
			// Exits are reported to the backend, but their returned message is ignored and no
			// notification is posted.
			regionEvent(accessToken, "EXIT", reg, co,
					printedCardNumber);

		}

	}

}
