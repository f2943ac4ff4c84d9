// Stand-in for the Facebook SDK 4's com.facebook.appevents.AppEventsLogger: keeps and logs the
// activated application.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    private static Application activatedApp;

    public static void activateApp(Application application) {
        activatedApp = application;
        Log.d("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
