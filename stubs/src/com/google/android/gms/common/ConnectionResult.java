/*
 * Stand-in for Google Play services' ConnectionResult, which is not served here: the outcome of
 * a failed connection, as handed to OnConnectionFailedListener.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
