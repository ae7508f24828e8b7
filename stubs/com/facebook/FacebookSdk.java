// Stand-in for the Facebook SDK settings (sign-in service, served only as an AAR): always
// initialized; the two tracking settings are kept.
package com.facebook;

public final class FacebookSdk {
    private static volatile boolean advertiserIdCollectionEnabled = true;
    private static volatile boolean autoLogAppEventsEnabled = true;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return true;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }
}
