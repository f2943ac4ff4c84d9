// Stand-in for the Facebook SDK 4's com.facebook.FacebookSdk: keeps the context, loads the saved
// access token and runs the init callback.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    static Context applicationContext;
    private static boolean legacyTokenUpgradeSupported;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void setLegacyTokenUpgradeSupported(boolean supported) {
        legacyTokenUpgradeSupported = supported;
        Log.d(TAG, "legacy token upgrade supported: " + supported);
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        AccessToken.loadCurrentAccessToken();
        Log.d(TAG, "initialized, access token " + AccessToken.getCurrentAccessToken());
        if (callback != null)
            callback.onInitialized();
    }
}
