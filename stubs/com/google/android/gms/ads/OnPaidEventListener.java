// Stand-in for the Google Mobile Ads paid-event listener (ad service, not served).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
