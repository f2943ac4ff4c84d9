package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' tracker: one tracking id.
 */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public String toString() {
        return "Tracker " + trackingId;
    }
}
