package com.elravo.fzmobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * What the SDK reads from the device.
 */
public final class DeviceInfo {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return the connection state that the page gets: true while connected.
     */
    public static boolean getConnectionState(Context context) {
        return isNetworkAvailable(context);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private DeviceInfo() {
    }
}
