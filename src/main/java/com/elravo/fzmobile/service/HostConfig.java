package com.elravo.fzmobile.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.URI;

/**
 * The setting that points the SDK at another host: preferences "fzhostconfig" of the app, "debug"
 * (boolean) and "host" (URI). Off by default, so the game's host stands.
 */
public final class HostConfig {

    public static final String PREFERENCES = "fzhostconfig";

    private final boolean debug;
    private final URI host;

    private HostConfig(boolean debug, URI host) {
        this.debug = debug;
        this.host = host;
    }

    public static HostConfig fromContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String host = prefs.getString("host", null);
        return new HostConfig(prefs.getBoolean("debug", false), TextUtils.isEmpty(host) ? null : URI.create(host));
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * @return the host to use while debug is on, null for none.
     */
    public URI getHost() {
        return host;
    }
}
