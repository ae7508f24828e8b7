// Stand-in for the Google Mobile Ads metadata listener (ad service, not served).
package com.google.android.gms.ads.rewarded;

public interface OnAdMetadataChangedListener {
    void onAdMetadataChanged();
}
