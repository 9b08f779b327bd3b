/*
 * Turns each push intent handed over by the broadcast receiver into a user notification. The
 * message type is read through Google Cloud Messaging: service, send and deletion errors are only
 * logged, and any other intent is posted as a notification if the user's preference allows it.
 * onHandleIntent first stores the messaging instance in the shared AppUtil field. It returns the
 * intent to the receiver last, so the receiver's wake lock stays held while the work runs.
 */
package com.jalvivio.client.android.app;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvivio.client.android.app.activity.Balance;
import com.jalvivio.client.android.app.activity.HomeScreen;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * Service started by WakefulBroadcastReceiver that receives GCM messages and
 * notifies user accordingly
 * <p>
 * 
 */

public class GCMIntentService extends IntentService {
  /**
   * The variable NOTIFICATION_ID.
   */
  public static final int NOTIFICATION_ID = 1;
  /**
   * The variable TAG.
   */
  private static final String TAG = GCMBroadcastReceiver.class.getSimpleName();
  /**
   * The variable builder.
   */
  NotificationCompat.Builder builder;
  /**
   * The variable context.
   */
  Context context;
  /**
   * The variable messageType.
   */
  String messageType;

  /**
   * Constructor for GcmIntentService.
   */
  public GCMIntentService() {
    super("GcmIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The getMessageType() intent parameter must be the intent you received
    // in your BroadcastReceiver.
    AppUtil.sGcm = GoogleCloudMessaging.getInstance(this);
    // messageType is overwritten for every intent; anything that matches none of the three error
    // constants below is treated as an ordinary message.
    messageType = AppUtil.sGcm.getMessageType(intent);

    if (GoogleCloudMessaging.ERROR_SERVICE_NOT_AVAILABLE.equals(messageType)) {
      Log.e(TAG, "Service error: " + intent.getExtras().toString());
    } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
      Log.e(TAG, "Send error: " + intent.getExtras().toString());
    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
      Log.e(TAG, "Deleted messages on server: " + intent.getExtras().toString());
    } else {

      String message = intent.getExtras().getString(
          getResources().getString(R.string.message_key));
      try {
        // A notification is shown only when the stored preference is exactly the string "true".
        // Any exception from reading it or from building the notification is swallowed, so the
        // message is dropped without a trace.
        if (AppUtil.getStringToPrefs(this, "gcm_checkbox_mode").equals("true")) {
          generateNotification(this, message);
        }
      } catch (Exception e) {

      }
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    GCMBroadcastReceiver.completeWakefulIntent(intent);
  }

  private static void generateNotification(Context context, String message) {
    long when = System.currentTimeMillis();
    KeyguardManager km = (KeyguardManager) context
        .getSystemService(Context.KEYGUARD_SERVICE);
    // Default tap target, kept only when this app is in front and the screen is unlocked: an
    // implicit intent limited to this package.
    PendingIntent pIntent = PendingIntent.getActivity(context, 0,
        new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(
        context);
    // Set the properties for the builder
    builder.setSmallIcon(R.drawable.icon).setContentText(message)
        .setContentTitle(context.getString(R.string.app_name))
        .setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND).setWhen(when)
            .setAutoCancel(true).setContentIntent(pIntent);

    // Compares this package with the one owning the top activity of the most recent task, which
    // tells whether another app is in the foreground.
    if (!context.getPackageName().equalsIgnoreCase(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName())) {
      Intent notifyIntent = new Intent(context, HomeScreen.class);
      // NEW_TASK together with CLEAR_TASK starts the home screen in a fresh task and drops
      // whatever of this app was stacked before.
      notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
              notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);
      builder.setContentIntent(pendingIntent);
    } else {
      // With this app in front, only a locked screen changes the tap target, and then it points to
      // the balance screen.
      if(km.inKeyguardRestrictedInputMode())
      {
        //it is locked
        Intent notifyIntent = new Intent(context, Balance.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notifyIntent, 0);
        builder.setContentIntent(pendingIntent);
      }
    }


    NotificationManager mNotificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed id 0 makes each new message replace the previous notification instead of adding
    // another.
    mNotificationManager.notify(0, builder.build());
  }
}
