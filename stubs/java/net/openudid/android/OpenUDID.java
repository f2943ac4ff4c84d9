package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Stand-in for OpenUDID: one random id per install, made by the first sync and kept in the app's
 * preferences. Null until a sync.
 */
public class OpenUDID {
    private static final String PREFS = "openudid_prefs";
    private static final String KEY = "openudid";
    private static String openUDID;

    public static synchronized void syncContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString(KEY, id).commit();
        }
        openUDID = id;
        Log.d("OpenUDID", "OpenUDID: " + id);
    }

    public static synchronized String getOpenUDIDInContext() {
        return openUDID;
    }
}
