/*
 * Tells an activity whether its current display is landscape or portrait by comparing the
 * display's width and height in pixels.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Small screen helpers for the activities.
 */
public class Utilz {

    /**
     * Configuration.ORIENTATION_LANDSCAPE when the activity's display is wider than tall,
     * Configuration.ORIENTATION_PORTRAIT otherwise.
     */
    public static int getOrientation(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the metrics object in place with the display's current size, so the
        // width and height change when the device turns.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A square display, with equal width and height, counts as portrait.
        return metrics.widthPixels > metrics.heightPixels
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
