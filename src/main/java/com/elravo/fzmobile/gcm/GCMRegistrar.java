package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the push registration id and whether the page has been sent it.
 */
public final class GCMRegistrar {

    /** Broadcast, inside the app, when a new registration id is kept. */
    public static final String PUSH_TOKEN_CHANGE = "com.elravo.fzmobile.PUSH_TOKEN_CHANGE";

    private static final String KEY_REGISTRATION_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    /**
     * @return the registration id, null before one came back.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, null);
    }

    /**
     * Keeps a new id; it is not on the server yet, and the app hears of it through PUSH_TOKEN_CHANGE.
     */
    public static void setRegistrationId(Context context, String id) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, id).putBoolean(KEY_ON_SERVER, false).commit();
        String packageName = context.getPackageName();
        context.sendBroadcast(new Intent(PUSH_TOKEN_CHANGE).addCategory(packageName).setPackage(packageName));
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("fzgcm", Context.MODE_PRIVATE);
    }

    private GCMRegistrar() {
    }
}
