/*
 * Stand-in for the Crashlytics crash-reporting kit, which is not served here: a kit that
 * Fabric.with accepts. It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
