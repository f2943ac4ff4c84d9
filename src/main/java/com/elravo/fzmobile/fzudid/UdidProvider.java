/*
 * Gives each Funzay host a random UUID device id, stored in the private "fzudid" preferences under
 * the host's URI string, so the same host gets the same id across runs. getUdid throws until
 * register has run, and after that it returns the id registered last.
 */
package com.elravo.fzmobile.fzudid;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.errors.UdidException;

import java.net.URI;
import java.util.UUID;

/**
 * The device's id for a Funzay host: made once per host, kept in the app's preferences.
 */
public final class UdidProvider {

    private static volatile String udid = null;

    public static void register(Context context, URI host) {
        SharedPreferences prefs = context.getSharedPreferences("fzudid", Context.MODE_PRIVATE);
        String id = prefs.getString(host.toString(), null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(host.toString(), id).apply();
        }
        udid = id;
    }

    public static String getUdid() throws UdidException {
        if (udid == null) {
            throw new UdidException("No device id before the first login");
        }
        return udid;
    }

    private UdidProvider() {
    }
}
