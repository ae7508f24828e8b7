// Stand-in for the Google Mobile Ads interstitial ad (ad service, not served): any non-empty unit
// id loads.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd extends FullScreenAd {
    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        loadFor(adUnitId, new AdLoad() {
            @Override
            public void loaded() {
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }

            @Override
            public void failed(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    /**
     * Shows every time, even again; the SDK reports a failure to show when an ad is reused.
     */
    public void show(Activity activity) {
        showContent(() -> { });
    }
}
