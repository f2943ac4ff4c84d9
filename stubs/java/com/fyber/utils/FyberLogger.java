package com.fyber.utils;

import android.util.Log;

/**
 * Stand-in for Fyber's logger switch: keeps the setting and logs it.
 */
public class FyberLogger {
    private static boolean enabled;

    public static synchronized void enableLogging(boolean enable) {
        enabled = enable;
        Log.i("Fyber", "logging " + enabled);
    }
}
