/*
 * Records one of GOOGLE or AMAZON for the whole process in a static field. initStatic must run
 * before get or getName return a value. If the manifest entry is missing or matches no constant,
 * the field keeps its previous value, which is null at first.
 */
package com.beldetix.hero;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The active provider comes from the "com.beldetix.features.provider" meta-data entry in the
 * application manifest.
 */
public enum FeatureProvider
{
    GOOGLE,
    AMAZON;

    private final static String FEATURE_PROVIDER = "com.beldetix.features.provider";
    private final static String TAG = "FeatureProvider";
    private static FeatureProvider g_featureProvider = null;

    /**
     * An overload, not Object.equals: compares the constant's name ignoring case, so "Amazon"
     * matches AMAZON. provider must be non-null.
     */
    public boolean equals( String provider )
    {
        return provider.equalsIgnoreCase( this.toString() );
    }

    public static void initStatic(Context context)
    {
        Bundle data = null;
        try {
            data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        }
        catch ( PackageManager.NameNotFoundException e ) {
            Log.e(TAG, "", e);
        }

        if ( data == null )
        {
            Log.e(TAG, "Can't get metadata for package " + context.getPackageName() );
        }
        else
        {
            String featureProvider = data.getString( FEATURE_PROVIDER );
            if ( featureProvider == null )
            {
                Log.e(TAG, "Can't get feature provider for package " + context.getPackageName());
            }
            else
            {
                // The first case-insensitive name match wins; no match leaves the field unchanged.
                for ( FeatureProvider f : FeatureProvider.values() )
                {
                    if ( f.equals( featureProvider ) )
                    {
                        g_featureProvider = f;
                        return;
                    }
                }
            }
        }
    }

    public static FeatureProvider get()
    {
        return g_featureProvider;
    }

    /**
     * Lowercase constant name, so AMAZON gives "amazon", or null when no provider is set.
     */
    public static String getName()
    {
        FeatureProvider provider = get();

        return provider != null ? provider.toString().toLowerCase() : null;
    }
};
