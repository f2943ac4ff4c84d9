package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for HockeyApp's update checks: logs the app id that it is registered with.
 */
public class UpdateManager {
    public static void register(Activity activity, String appId) {
        Log.i("UpdateManager", "registered " + appId);
    }
}
