/*
 * Reads a provider name from the app's manifest metadata, matches it case-insensitively against
 * the enum constants and caches the match in a static field. Call initStatic first: get and
 * getName return null until a match has been stored.
 */
package com.lorrario.hero;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public enum FeatureProvider {
    GOOGLE, AMAZON;

    private static final String TAG = "FeatureProvider";
    private static final String FEATURE_PROVIDER = "com.lorrario.features.provider";

    private static FeatureProvider g_featureProvider = null;

    /**
     * Overloads rather than overrides Object.equals, comparing ignoring case, so "Amazon" matches
     * AMAZON; a null argument would throw, which the caller avoids.
     */
    public boolean equals(String str){
        return str.equalsIgnoreCase(this.toString());
    }

    public static void initStatic(Context context){
        Bundle metaData = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = app.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "", e);
        }
        // A failed lookup or absent metadata returns early without clearing a previously cached
        // provider.
        if(metaData == null) {
            Log.e(TAG, "Can't get metadata for package " + context.getPackageName());
            return;
        }

        String provider = metaData.getString(FEATURE_PROVIDER);
        if(provider != null){
            // An unmatched value such as "other" leaves the cached provider unchanged.
            for(FeatureProvider pr : FeatureProvider.values()) {
                if (pr.equals(provider)) {
                    g_featureProvider = pr;
                    break;
                }
            }
        } else {
            Log.e(TAG, "Can't get feature provider for package " + context.getPackageName());
        }
    }
    public static FeatureProvider get(){
        return g_featureProvider;
    }
    public static String getName(){
        FeatureProvider provider = get();
        // For example, AMAZON yields "amazon".
        return provider != null ? provider.toString().toLowerCase() : null;
    }
}
