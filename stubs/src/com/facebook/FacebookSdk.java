/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service, not rebuilt): there is nothing
 * to initialise and nothing is logged or sent anywhere.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }

    /**
     * The argument is ignored here, whereas the SDK adds the behaviour to its logging set.
     */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
