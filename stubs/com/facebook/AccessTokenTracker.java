// Stand-in for the Facebook SDK AccessTokenTracker (sign-in service, served only as an AAR).
package com.facebook;

public abstract class AccessTokenTracker {
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public boolean isTracking() {
        return AccessToken.TRACKERS.contains(this);
    }

    public void startTracking() {
        AccessToken.TRACKERS.add(this);
    }

    public void stopTracking() {
        AccessToken.TRACKERS.remove(this);
    }
}
