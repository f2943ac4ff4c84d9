package com.flurry.android;

/**
 * Stand-in for Flurry analytics' listener: hears each session start.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
