/*
 * Records the builder's key and listener, counts open sessions and calls the listener on each
 * session start; unlike Flurry, it sends no analytics.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Flurry analytics: keeps the key and listener that the builder is given, logs the
 * sessions and tells the listener of each session start.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String apiKey;
    private static FlurryAgentListener listener;
    private static int openSessions;

    public static class Builder {
        private boolean logEnabled;
        private FlurryAgentListener builderListener;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public Builder withListener(FlurryAgentListener given) {
            builderListener = given;
            return this;
        }

        public void build(Context context, String key) {
            synchronized (FlurryAgent.class) {
                apiKey = key;
                listener = builderListener;
            }
            Log.i(TAG, "built with key " + key + ", log " + logEnabled);
        }
    }

    public static void onStartSession(Context context) {
        FlurryAgentListener current;
        synchronized (FlurryAgent.class) {
            openSessions++;
            current = listener;
        }
        Log.i(TAG, "session started for " + apiKey);
        if (current != null) {
            current.onSessionStarted();
        }
    }

    public static synchronized void onEndSession(Context context) {
        openSessions--;
        Log.i(TAG, "session ended, open " + openSessions);
    }
}
