/*
 * Stand-in for the Facebook SDK's LoggingBehavior: the kinds of SDK logging an app can turn on.
 */
package com.facebook;

public enum LoggingBehavior {
    /**
     * Only REQUESTS exists here; the SDK has more.
     */
    REQUESTS
}
