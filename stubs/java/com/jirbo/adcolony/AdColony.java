package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the AdColony SDK: nothing in the app configures it (its configure is never
 * called), so it never is; resume and pause are logged.
 */
public class AdColony {
    public static boolean isConfigured() {
        return false;
    }

    public static void resume(Activity activity) {
        Log.i("AdColony", "resume " + activity);
    }

    public static void pause() {
        Log.i("AdColony", "pause");
    }
}
