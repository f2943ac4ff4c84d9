package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics crash reporting: keeps the user id and the keys it is given and logs
 * them. No report is sent anywhere.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new HashMap<String, Object>();
    private static String userIdentifier;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user " + identifier);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, key + "=" + value);
    }

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
        Log.i(TAG, key + "=" + value);
    }
}
