/*
 * Receiver that forwards every push intent it gets to a service.
 */
package com.jalvivio.client.android.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM push intents and hands each one to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The explicit component in this package sends the same intent, extras included, to
    // GCMIntentService.
    ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
    startWakefulService(context, intent.setComponent(comp));
    // RESULT_OK marks the broadcast as handled for any receivers later in an ordered broadcast.
    setResultCode(Activity.RESULT_OK);
  }
}
