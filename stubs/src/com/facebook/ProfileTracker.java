/*
 * Stand-in for the Facebook SDK's ProfileTracker: no profile is loaded after a log-in (the current one
 * is there with the access token), so the change callback is never called.
 */
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    /**
     * Does nothing, where the SDK's unregisters its receiver.
     */
    public void stopTracking() {
    }
}
