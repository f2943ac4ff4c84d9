/*
 * Keeps one analytics Tracker per Target, created on the first get from the tracking id in the
 * app's resources and reused after that. initialize replaces the single shared instance with one
 * holding the application context; getInstance returns null until initialize has run.
 */
package com.lorrario.hero;

import android.content.Context;

import com.beldetix.hero.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Analytics trackers of the app, one a target, each made once from the ga_trackingId
 * string. initialize must run before getInstance.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance;

    private final Context context;
    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();

    private AnalyticsTrackers(Context context) {
        // Holds the application context rather than the caller's, so an activity passed in is not
        // kept alive by the shared instance.
        this.context = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return instance;
    }

    public synchronized Tracker get(Target target) {
        Tracker tracker = trackers.get(target);
        if (tracker == null) {
            // Creation and caching both happen under the instance lock, so two threads asking at
            // once get the same tracker.
            tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_trackingId));
            trackers.put(target, tracker);
        }
        return tracker;
    }
}
