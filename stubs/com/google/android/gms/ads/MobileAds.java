// Stand-in for the Google Mobile Ads SDK entry point (ad service, not served): initialization
// reports one ready adapter on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Map;

public final class MobileAds {
    private static volatile InitializationStatus status = Map::of;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdapterStatus ready = new AdapterStatus(AdapterStatus.State.READY, "Ready", 0);
            status = () -> Map.of(MobileAds.class.getName(), ready);
            listener.onInitializationComplete(status);
        });
    }

    public static InitializationStatus getInitializationStatus() {
        return status;
    }
}
