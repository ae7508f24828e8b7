// Stand-in for the Google Mobile Ads rewarded ad (ad service, not served): any non-empty unit id
// loads; showing grants one "coins" reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {
    /**
     * A fixed reward for every unit; in the SDK the type and amount come from the ad unit's
     * settings.
     */
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "coins";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    private RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        loadFor(adUnitId, new AdLoad() {
            @Override
            public void loaded() {
                callback.onAdLoaded(new RewardedAd(adUnitId));
            }

            @Override
            public void failed(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public RewardItem getRewardItem() {
        return REWARD;
    }

    public Bundle getAdMetadata() {
        return new Bundle();
    }

    /**
     * Ignored, so a metadata change is never reported.
     */
    public void setOnAdMetadataChangedListener(OnAdMetadataChangedListener listener) {
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showContent(() -> listener.onUserEarnedReward(REWARD));
    }
}
