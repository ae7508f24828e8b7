// Stand-in for the Play Store install referrer client (store service, served only as an AAR):
// FEATURE_NOT_SUPPORTED without the Play Store (com.android.vending); with it, OK and the details
// that a test hands in with setReferrerDetails, or SERVICE_UNAVAILABLE while there are none.
// Answers arrive on the main looper.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class InstallReferrerClient {
    private static volatile ReferrerDetails referrerDetails;
    private final Context context;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static void setReferrerDetails(ReferrerDetails details) {
        referrerDetails = details;
    }

    public void startConnection(InstallReferrerStateListener listener) {
        int code;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            code = referrerDetails != null ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE;
        } catch (PackageManager.NameNotFoundException e) {
            code = InstallReferrerResponse.FEATURE_NOT_SUPPORTED;
        }
        final int responseCode = code;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInstallReferrerSetupFinished(responseCode));
    }

    public ReferrerDetails getInstallReferrer() {
        return referrerDetails;
    }

    public void endConnection() {
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public interface InstallReferrerResponse {
        int OK = 0;
        int SERVICE_UNAVAILABLE = 1;
        int FEATURE_NOT_SUPPORTED = 2;
    }
}
