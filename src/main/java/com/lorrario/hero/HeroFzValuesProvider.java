/*
 * Supplies the Funzay SDK with the game's values. These are a consumer key and secret chosen by
 * store variant, the app's version name read from the package manager, the player level, an
 * OpenUDID support id, the production host and the GCM settings. Key and secret selection compares
 * the fixed APP_STORE_NAME against three store names and returns null when none matches.
 */
package com.lorrario.hero;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.service.GameValuesProviderBase;

import java.net.URI;

import net.openudid.android.OpenUDID;

public class HeroFzValuesProvider extends GameValuesProviderBase {

    /**
     * Stays null if the package lookup in the constructor fails, in which case getGameVersion
     * returns null.
     */
    private String version = null;

    /**
     * getPlayerLevel reports this value as text, so 1 becomes "1".
     */
    private int level = 1;

    // Store build variant; selects which consumer key and secret are reported.
    private static final String APP_STORE_NAME = "Android-fb";

    /**
     * Key and secret pairs for each store variant. Only the pair that matches APP_STORE_NAME is
     * ever returned.
     */
    private static final String ANDROID_FB_CONSUMER_KEY = "YOUR_ANDROID_FB_CONSUMER_KEY";
    private static final String ANDROID_FB_ENCRYPTED_SECRET = "YOUR_ANDROID_FB_ENCRYPTED_SECRET";
    private static final String ANDROID_VK_CONSUMER_KEY = "YOUR_ANDROID_VK_CONSUMER_KEY";
    private static final String ANDROID_VK_ENCRYPTED_SECRET = "YOUR_ANDROID_VK_ENCRYPTED_SECRET";

    private static final String AMAZON_CONSUMER_KEY = "YOUR_AMAZON_CONSUMER_KEY";
    private static final String AMAZON_ENCRYPTED_SECRET = "YOUR_AMAZON_ENCRYPTED_SECRET";

    public HeroFzValuesProvider(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf("GIC_Provider", e.toString());
        }
    }

    @Override
    public String getConsumerKey() {
        String key = null;
        // With APP_STORE_NAME set to Android-fb, the first branch matches and the FB consumer key
        // is returned. A name matching none of the three branches yields null.
        if ("Android-fb".equals(APP_STORE_NAME)) {
            key = ANDROID_FB_CONSUMER_KEY;
        } else if ("Android-vk".equals(APP_STORE_NAME)) {
            key = ANDROID_VK_CONSUMER_KEY;
        } else if ("Amazon".equals(APP_STORE_NAME)) {
            key = AMAZON_CONSUMER_KEY;
        }
        return key;
    }

    @Override
    public String getConsumerSecret() {
        String secret = null;
        if ("Android-fb".equals(APP_STORE_NAME)) {
            secret = ANDROID_FB_ENCRYPTED_SECRET;
        } else if ("Android-vk".equals(APP_STORE_NAME)) {
            secret = ANDROID_VK_ENCRYPTED_SECRET;
        } else if ("Amazon".equals(APP_STORE_NAME)) {
            secret = AMAZON_ENCRYPTED_SECRET;
        }
        return secret;
    }

    @Override
    public String getGameVersion() {
        return version;
    }

    @Override
    public String getPlayerLevel() {
        return Integer.toString(level);
    }

    @Override
    public String getSupportId() {
        return OpenUDID.getOpenUDIDInContext();
    }

    @Override
    public boolean isGcmEnabled() {
        // GCM is always reported as enabled, and getCustomGcmSenderID below supplies no custom
        // sender id.
        return true;
    }

    @Override
    public URI getHost() {
        return Constants.HOST_URI_PRODUCTION;
    }

    /**
     * @see com.elravo.fzmobile.service.GameValuesProviderBase#getCustomGcmSenderID()
     */
    @Override
    public String getCustomGcmSenderID() {
        return null;
    }

    private static final long serialVersionUID = -1078909608275197387L;
}
