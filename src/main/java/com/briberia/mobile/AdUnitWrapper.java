/*
 * Pairs an ad object with its request id; the ad is fixed, while the id is volatile so it can be
 * replaced and read across threads.
 */
package com.briberia.mobile;

public class AdUnitWrapper<T> {
	private final T ad;
	private volatile String requestId;

	AdUnitWrapper(T ad, String requestId) {
		this.ad = ad;
		this.requestId = requestId;
	}

	T getAd() {
		return ad;
	}

	String getRequestId() {
		return requestId;
	}

	void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
