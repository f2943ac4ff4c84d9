/*
 * Initialises the app-wide analytics and crash-reporting SDKs once per process in onCreate, in the
 * order Flurry, Crashlytics, Tune, then the Google Analytics trackers. It also keeps the
 * application context in a static field for code that has no Context of its own.
 */
package com.lorrario.hero;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.beldetix.hero.BuildConfig;
import com.beldetix.hero.R;
import com.tune.Tune;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {
    /**
     * Null until onCreate runs; getContext returns it as is.
     */
    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();

        setupFlurry();
        setupCrashlytics();

        setupTune();
        setupGA();

    }

    private void setupGA() {
        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
    }

    private void setupCrashlytics() {
        Log.d("CRASHLYTICS", "Start initializing crashlytics");
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Log.d("CRASHLYTICS", "Complete initializing crashlytics");
    }

    private void setupFlurry() {
        Log.v("FLURRY", "Start initialising flurry");
        // Logging is on, and the listener only logs session starts. The key comes from the
        // flurry_key string resource.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        Log.v("FLURRY", "onSessionStarted");
                    }
                })
                .build(this, getFlurryId());
        Log.v("FLURRY", "initialising complete");
    }

    /**
     * Matches the end of the version name: "1.4.2" and "1.4.7" pass, while "1.4.12" does not,
     * since it ends with "12" rather than ".2".
     */
    private boolean isTuneAvailable(){
        return BuildConfig.VERSION_NAME.endsWith(".2") || BuildConfig.VERSION_NAME.endsWith(".7");
    }

    private void setupTune() {
        if (!isTuneAvailable()) {
            Log.v("TUNE", "Tune is not available on this platform");
            return;
        }

        String advertiserId = getString(R.string.tune_advertiser_id);
        String conversionKey = getString(R.string.tune_conversion_key);

        Log.v("TUNE", "Start init tune with ids " + advertiserId + " " + conversionKey);
        Tune.init(this, advertiserId, conversionKey);
    }

    public final String getFlurryId() {
        return getString(R.string.flurry_key);
    }

    public static Context getContext() {
        return context;
    }
}
