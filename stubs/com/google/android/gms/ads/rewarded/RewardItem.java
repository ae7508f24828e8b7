// Stand-in for the Google Mobile Ads reward item (ad service, not served).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
