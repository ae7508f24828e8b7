// Stand-in for Play services availability (served only as an AAR): answers from the
// PackageManager whether com.google.android.gms is installed, and whether its version code
// reaches the version asked for.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Asks for version 0, so any installed version is SUCCESS; the SDK requires the version
        // its client library needs.
        return isGooglePlayServicesAvailable(context, 0);
    }

    public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            return context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode()
                    < minApkVersion ? SERVICE_VERSION_UPDATE_REQUIRED : SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    public Task<Void> makeGooglePlayServicesAvailable(Activity activity) {
        return isGooglePlayServicesAvailable(activity) == SUCCESS ? Task.forResult(null)
                : Task.forException(new IllegalStateException("Google Play services are missing"));
    }
}
