/*
 * Sets up app-wide state when the process starts: static features, a memory log, the extension
 * handler, a push binding that asks for saved notifications to be restored, and an analytics
 * tracker. On terminate it asks the push binding to save state and drops its references.
 */
package com.beldetix.hero;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MainApplication extends Application
{
	private static final String TAG = "Hero-Main_Application";
	private static LocalPushServiceBinding m_pushService = null;
	private static Context context = null;
	private ApplicationExtentionHandler extentionHandler = null;
	private Tracker appTracker;

	@Override
	public void onCreate()
	{
		super.onCreate();
		FeatureProvider.initStatic(this.getApplicationContext());

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		Log.i(TAG, "Available memory " + mi.availMem + " lowMemory + " + mi.lowMemory);
		extentionHandler = new ApplicationExtentionHandler();
		extentionHandler.onCreate(this);

		m_pushService = new LocalPushServiceBinding(this);
		// The binding keeps this application as its fallback context, so the restore request can
		// be sent before any activity exists.
		m_pushService.restoreState();

		context = getApplicationContext();

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// The ga_trackingId string resource must exist; otherwise getIdentifier yields 0 and
		// getString throws Resources.NotFoundException.
		String trackingId = context.getString(context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName()));
		appTracker = analytics.newTracker(trackingId);
	}

	@Override
	public void onTerminate()
	{
		m_pushService.saveState();
		m_pushService = null;
		extentionHandler = null;

		super.onTerminate();
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext()
	{
		return context;
	}

	public Tracker getAppTracker()
	{
		return appTracker;
	}
}
