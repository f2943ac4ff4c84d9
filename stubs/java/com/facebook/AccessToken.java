// Stand-in for the Facebook SDK 4's com.facebook.AccessToken: the token, its permissions and
// expiry; the current one is kept in the app's preferences, as the SDK's token cache does.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only a token, its permissions and an expiry in epoch milliseconds, compared with
 * System.currentTimeMillis, unlike the SDK's token with its app id, user id, declined permissions
 * and dates.
 */
public final class AccessToken {
    private static final String PREFERENCES = "com.facebook.AccessTokenManager";

    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;
    private final long expires;

    public AccessToken(String token, Collection<String> permissions, long expires) {
        this.token = token;
        this.permissions = new HashSet<String>(permissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
        SharedPreferences.Editor editor = preferences().edit().clear();
        if (accessToken != null)
            editor.putString("token", accessToken.token).putStringSet("permissions", accessToken.permissions)
                    .putLong("expires", accessToken.expires);
        editor.commit();
    }

    static void loadCurrentAccessToken() {
        SharedPreferences saved = preferences();
        String token = saved.getString("token", null);
        currentAccessToken = token == null ? null
                : new AccessToken(token, saved.getStringSet("permissions", new HashSet<String>()), saved.getLong("expires", 0));
    }

    private static SharedPreferences preferences() {
        return FacebookSdk.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Package-private here, where the SDK's getToken is public.
     */
    String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    @Override
    public String toString() {
        return "{AccessToken permissions:" + permissions + " expires:" + expires + "}";
    }
}
