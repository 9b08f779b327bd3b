/*
 * Stand-in for the Facebook SDK's ProfileTracker: as no profile is ever loaded, the change
 * callback is never called.
 */
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
