// Stand-in for the Google Mobile Ads adapter status (ad service, not served).
package com.google.android.gms.ads.initialization;

public final class AdapterStatus {
    private final State state;
    private final String description;
    private final int latency;

    public AdapterStatus(State state, String description, int latency) {
        this.state = state;
        this.description = description;
        this.latency = latency;
    }

    public State getInitializationState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public int getLatency() {
        return latency;
    }

    /**
     * Only READY exists here; the SDK also has NOT_READY.
     */
    public enum State {
        READY
    }
}
