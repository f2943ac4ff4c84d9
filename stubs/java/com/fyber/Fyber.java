package com.fyber;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Fyber SDK's entry point: with(appId, activity).start() starts the SDK for that
 * app id, which requesters need, and logs it.
 */
public class Fyber {
    private static String startedAppId;

    private final String appId;
    private final Activity activity;

    private Fyber(String appId, Activity activity) {
        this.appId = appId;
        this.activity = activity;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public void start() {
        synchronized (Fyber.class) {
            startedAppId = appId;
        }
        Log.i("Fyber", "started for " + appId + " on " + activity);
    }

    /**
     * The app id of the last start; null before any.
     */
    public static synchronized String getAppId() {
        return startedAppId;
    }
}
