// Stand-in for the Facebook SDK ProfileTracker (sign-in service, served only as an AAR).
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        Profile.TRACKERS.add(this);
    }

    public void stopTracking() {
        Profile.TRACKERS.remove(this);
    }
}
