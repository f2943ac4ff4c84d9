/*
 * Drives rewarded video ads through Fyber by hooking into the activity lifecycle through
 * MainActivity's listener list. Each resume starts Fyber and schedules a video request 30 seconds
 * later. Fyber's callbacks cache the returned ad intent, which canShow reports and showAd launches
 * for a result. onActivityResult then maps the returned engagement status to finished or skipped,
 * reports that to native code and requests the next ad. Most paths are gated on the build's
 * version name, and adsRequestInProgress keeps a second request from starting while one still
 * awaits its callback.
 */
package com.lorrario.ads;

import android.content.Intent;
import android.util.Log;

import com.beldetix.hero.BuildConfig;
import com.lorrario.AndroidPackageInfo;
import com.lorrario.core.ActivityListener;
import com.lorrario.core.MainActivity;
import com.crashlytics.android.Crashlytics;
import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;
import com.jirbo.adcolony.AdColony;

import java.util.Timer;
import java.util.TimerTask;

public class AdsManager extends ActivityListener implements AdListener, RequestCallback {
	
	/**
	 * Request code passed to startActivityForResult in showAd, so onActivityResult can tell the ad
	 * activity's result apart from other activities' results.
	 */
	private static final int FYBER_ADS_ACTIVITY = 12345;
	/**
	 * Delay in milliseconds before the first request after a resume: 30000 ms is 30 seconds.
	 */
	private static final int FYBER_FIRST_CALL_DELAY = 30000;
	
	/**
	 * Set by onAdAvailable and cleared by onAdNotAvailable or destroy; canShow and showAd need it
	 * together with a non-null intent.
	 */
	private boolean adsAvailable = false;
	private Intent availableAdsIntent = null;
	private AndroidPackageInfo packageInfo = null;
    /**
     * Set when a request is dispatched and cleared only by one of Fyber's three callbacks; while
     * it is set, requestAds returns at once.
     */
    private boolean adsRequestInProgress = false;
    /** Holds the delayed first request of the last resume, until it is replaced or destroyed. */
    private Timer firstRequestTimer = null;

	/**
	 * Opaque values received in showAd and handed back unchanged to the native onAdShown when the
	 * ad ends.
	 */
	private long _showCallback;
	private long _showUserData;
	
	public AdsManager()
	{
		Log.v("Fyber", "Create ads manager");
        MainActivity.addActivityListener(this);
		packageInfo = new AndroidPackageInfo();
		if (isFyberAvailable())
		{
			FyberLogger.enableLogging(false);
		}
		// Runs onResume once on the UI thread, so Fyber starts and the first request is scheduled
		// without waiting for the activity's next resume.
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdsManager.this.onResume();
			}
		});
	}
    /**
     * This build's version name ends in ".2", so this returns true.
     */
    private boolean isFyberAvailable() {
        // A version name ending in .2 or .7 enables Fyber; any other, for example one ending in
        // .3, makes onResume, canShow, showAd, onPause and onActivityResult skip their Fyber work.
        return BuildConfig.VERSION_NAME.endsWith(".2") || BuildConfig.VERSION_NAME.endsWith(".7");
    }
	
	/**
	 * Unregisters from lifecycle events, cancels a first request still waiting, and drops any
	 * cached ad, so canShow is false until a new ad arrives.
	 */
	public void destroy()
	{
		Log.v("FYBER", "Destroy ads manager");
		MainActivity.removeActivityListener(this);
		if (firstRequestTimer != null)
		{
			firstRequestTimer.cancel();
		}
		adsAvailable = false;
		availableAdsIntent = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("FYBER", "onCreate");
		if (isFyberAvailable())
		{
			FyberLogger.enableLogging(false);
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("FYBER", "onResume");
		
		MainActivity activity = MainActivity.getInstance();
		if (activity == null)
		{
			Log.e("FYBER", "Activity is null");
			return;
		}
		if (!isFyberAvailable())
		{
			return;
		}
		
		final String fyberId = activity.getMetaValue("fyber.id");
		if (fyberId == null || fyberId.equals(""))
		{
			Log.e("FYBER", "Fyber app id is null");
			return;
		}
		// Fyber is started on every resume, ahead of the delayed request scheduled below.
		Fyber.with(fyberId, activity).start();
		Log.v("FYBER", "Adcolony configured: " + AdColony.isConfigured());
		// AdColony is resumed here, and paused in onPause, only when it has been configured.
		if (AdColony.isConfigured())
		{
			AdColony.resume(activity);
		}


		// Delay the first ads request; one scheduled on an earlier resume is replaced.
		if (firstRequestTimer != null)
		{
			firstRequestTimer.cancel();
		}
		// Timer runs its task on its own background thread; requestAds then posts the actual
		// request to the UI thread.
		firstRequestTimer = new Timer();
		firstRequestTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					Log.v("FYBER", "Start requesting video...");
					AdsManager.this.requestAds();
				}
			},
		   FYBER_FIRST_CALL_DELAY);
		
	}

	@Override
	public void onPause() {
		super.onPause();
    	if (isFyberAvailable())
    	{
	    	if (AdColony.isConfigured())
	    	{
	    		AdColony.pause();
	    	}    		
    	}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	if (isFyberAvailable())
    	{
			if (data == null)
			{
				Log.v("FYBER", "data intent is null");
			}
			
			Log.v("FYBER", "ActivityResult: " + requestCode + " " + resultCode);
			// Only results carrying FYBER_ADS_ACTIVITY are ads; all other results are logged and
			// ignored.
			if (requestCode == FYBER_ADS_ACTIVITY)
			{
				// A missing intent or a missing status counts as skipped, so native code still
				// gets its callback.
				if (data == null)
				{
					Log.v("FYBER", "No ads data intent");
					onAdSkipped();
					return;
				}
				
				String result = data.getStringExtra("ENGAGEMENT_STATUS");
				if (result == null)
				{
					Log.v("FYBER", "Ads activity has no result");
					onAdSkipped();
					return;
				}
				Log.v("FYBER", "Result is: " + result);
				// CLOSE_FINISHED reports skipped=false, which earns the reward; CLOSE_ABORTED and
				// ERROR both report skipped=true.
				if (result.equals("CLOSE_FINISHED"))
				{
					Log.v("FYBER", "Ads shown. Give reward");
					onAdFinished();
				}
				else if (result.equals("CLOSE_ABORTED"))
				{
					Log.v("FYBER", "Ads was aborted. No reward");
					onAdSkipped();
				}
				else if (result.equals("ERROR"))
				{
					Log.v("FYBER", "Ads activity error. No reward");
					onAdSkipped();
				}
				else
				{
					// An unrecognized status calls neither callback, so onAdShown is not reached
					// and no new request is made here.
					Log.v("FYBER", "Unknown result value. Do nothing");
				}
			}
			else
			{
				Log.v("FYBER", "This is not fyber ads activity. Skipping");
			}				
    	}
	}
	
	@Override
	public void onAdFinished() {
		// Resets the crash-report flag that showAd set to true.
		Crashlytics.setBool("adShown", false);
		onAdShown(_showCallback, _showUserData, false, "fyber");
		// Dropping the intent makes canShow false until onAdAvailable stores a new one, which the
		// request below asks for; adsAvailable is left as it was.
		availableAdsIntent = null;
		requestAds();
	}

	@Override
	public void onAdSkipped() {
		Crashlytics.setBool("adShown", false);
		// Same steps as onAdFinished, but reports skipped=true, meaning no reward.
		onAdShown(_showCallback, _showUserData, true, "fyber");
		availableAdsIntent = null;
		requestAds();
	}
	
	public boolean available()
	{
		return true;
	}
	private void requestAds() {
        if (adsRequestInProgress) {
            Log.v("FYBER", "Ads request is already in progress, skipping");
            return;
        }
        // Without an activity nothing is sent and the in-progress flag stays clear, so a later
        // call can retry.
        if (MainActivity.getInstance() == null) {
            return;
        }
        adsRequestInProgress = true;

        final RequestCallback callback = this;
        // Posting to the UI thread lets this method be called from the timer's background thread
        // as well.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedVideoRequester requester = RewardedVideoRequester.create(callback);
                // notifyUserOnCompletion(false) turns off Fyber's completion notice; the outcome
                // arrives through onAdAvailable, onAdNotAvailable or onRequestError.
                requester.notifyUserOnCompletion(false).request(MainActivity.getInstance());
            }
        });
	}
	
	@Override
	public void onAdAvailable(Intent intent) {
		Log.d("FYBER", "Fyber onAdAvailable");
		adsAvailable = true;
		// Caches the intent that showAd later launches.
		availableAdsIntent = intent;
        adsRequestInProgress = false;
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat) {
		Log.d("FYBER", "Fyber onAdNotAvailable: " + adFormat);
		adsAvailable = false;
        adsRequestInProgress = false;
	}

	@Override
	public void onRequestError(RequestError requestError) {
		Log.d("FYBER", "Fyber onRequestError " + requestError.getDescription());
        // An error leaves adsAvailable and the cached intent untouched and only frees requestAds
        // for the next try.
        adsRequestInProgress = false;
	}
	
	public boolean canShow() {
		Log.v("FYBER", "Check can show " + adsAvailable);
        boolean result = false;
		// With Fyber off this returns false without requesting anything.
		if (isFyberAvailable())
		{
			if (adsAvailable && availableAdsIntent != null) {
                result = true;
            } else {
                // Asking while nothing is ready also starts a request, so a later check can
                // succeed.
                requestAds();
            }
		}
		return result;
	}

	public boolean showAd(long showCallback, long userData) {
		// Returns false without touching the stored callback values when no ad is ready or Fyber
		// is off.
		if (!adsAvailable) return false;
    	if (!isFyberAvailable()) return false;
	   	if (availableAdsIntent == null)
	   	{
	   		Log.v("FYBER", "No ads intent available");
	   		return false;
	   	}		
		Crashlytics.setBool("adShown", true);
		_showCallback = showCallback;
		_showUserData = userData;
        // The outcome comes back through onActivityResult with request code FYBER_ADS_ACTIVITY.
        MainActivity.getInstance().startActivityForResult(availableAdsIntent, FYBER_ADS_ACTIVITY);
		return true;				    	
	}
	
    /**
     * Implemented in native code; receives the values given to showAd, whether the ad was skipped,
     * and the network name.
     */
    private native void onAdShown(long showCallback, long showUserData, boolean skipped, String network);
}
