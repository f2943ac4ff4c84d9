/*
 * Measuring sessions and events here only logs them with the kept ids, whereas the Tune SDK sends
 * them to its servers.
 */
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Tune attribution: init makes the instance, which keeps the ids and the user id it
 * is given and logs each measured session and event.
 */
public class Tune {
    private static final String TAG = "Tune";
    private static Tune instance;

    private final String advertiserId;
    private final String conversionKey;
    private String userId;

    private Tune(String advertiserId, String conversionKey) {
        this.advertiserId = advertiserId;
        this.conversionKey = conversionKey;
    }

    public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
        instance = new Tune(advertiserId, conversionKey);
        Log.i(TAG, "init " + advertiserId + " " + conversionKey);
        return instance;
    }

    public static synchronized Tune getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "referral sources of " + activity.getClass().getName());
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void measureSession() {
        Log.i(TAG, "session of " + advertiserId);
    }

    public void measureEvent(String eventName) {
        Log.i(TAG, "event " + eventName + " user " + userId);
    }

    public void measureEvent(TuneEvent event) {
        Log.i(TAG, "event " + event + " user " + userId);
    }
}
