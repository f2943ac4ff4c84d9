/*
 * Base game activity over SDLActivity that keeps the window in immersive mode and passes each
 * lifecycle event on to a static list of ActivityListener objects, such as AdsManager. It owns a
 * NetworkObserver, created in onCreate and destroyed in onDestroy, and reads values from the
 * application's manifest meta-data. Subclasses supply the billing and game-services factories.
 */
package com.lorrario.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public abstract class MainActivity extends SDLActivity {

	private static final String TAG = "core.MainActivity";
	private NetworkObserver networkObserver = null;

	/**
	 * Static, so registrations outlive any one activity instance; a listener must remove itself,
	 * as AdsManager.destroy does.
	 */
	private static final List<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

	public static MainActivity getInstance() {
		// mSingleton is SDLActivity's static activity reference, and the cast expects the running
		// SDL activity to be this subclass.
		return (MainActivity) mSingleton;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate, so getNetworkObserver returns it from then on until
		// onDestroy clears it.
		networkObserver = new NetworkObserver(this);		
		super.onCreate(savedInstanceState);
		Log.v(TAG, "Create activity");
		// Unlike the other callbacks, this walks the live list rather than a copy, and one try
		// wraps the whole loop: a throwing listener is logged and the remaining listeners are
		// skipped.
		try {
			for (ActivityListener listener : activityListeners) {
				listener.onCreate();
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "listener.onCreate()", t);
		}
		enterImmersiveMode();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system bars reappear, which clears the fullscreen flag, immersive mode
                // is requested again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    enterImmersiveMode();
                }
            }
        });
		Log.v(TAG, "Create activity end");
	}
	
	public static void addActivityListener(ActivityListener listener) {
		activityListeners.add(listener);
	}

	public static void removeActivityListener(ActivityListener listener) {
		activityListeners.remove(listener);
	}
 	
	@Override
	protected void onResume() {
		Log.i(TAG, "MainActivity on resume");
		super.onResume();
		try {
			// Iterating a copy lets a listener add or remove listeners during its callback without
			// a ConcurrentModificationException; as in onCreate, one throwing listener ends the
			// loop.
			List<ActivityListener> listeners = new ArrayList<>(activityListeners);
			for (ActivityListener listener : listeners) {
				listener.onResume();
			}
		}
		catch (Throwable t) {
			Log.e(TAG, "listener.onResume()", t);
		}
		Log.i(TAG, "MainActivity on resume end");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is reapplied on every focus change, whether focus is gained or lost.
		enterImmersiveMode();
	}


	
	@Override
	protected void onPause() {
		Log.i(TAG, "MainActivity on pause");
		super.onPause();
		// There is no try here, so an exception from a listener propagates out of onPause.
		List<ActivityListener> listeners = new ArrayList<>(activityListeners);
		for (ActivityListener listener : listeners) {
			listener.onPause();
		}
		Log.i(TAG, "MainActivity on pause end");
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "activity listeners");
		List<ActivityListener> listeners = new ArrayList<>(activityListeners);
		for (ActivityListener listener : listeners) {
			Log.d(TAG, "\t" + listener);
			listener.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "\t\tDONE");
		}
		Log.d(TAG, "activity listeners end");
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "MainActivity.onDestroy");
		// Listeners hear onDestroy before the network receiver is unregistered and before SDL's
		// own teardown runs.
		for (ActivityListener listener : new ArrayList<>(activityListeners)) {
			listener.onDestroy();
		}
		networkObserver.destroy();
		networkObserver = null;
		super.onDestroy();
		Log.d(TAG, "MainActivity.onDestroy finished");
	}
	
	
	
	@Override
	protected void onStart() {
		Log.d(TAG, "MainActivity.onStart");
		super.onStart();
		List<ActivityListener> listeners = new ArrayList<>(activityListeners);
		for (ActivityListener listener : listeners) {
			listener.onStart();
		}
		Log.d(TAG, "MainActivity.onStart end");
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "MainActivity.onStop");
		super.onStop();
		List<ActivityListener> listeners = new ArrayList<>(activityListeners);		
		for (ActivityListener listener : listeners) {
			listener.onStop();
		}
		Log.d(TAG, "MainActivity.onStop end");
	}

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "MainActivity.onNewIntent");
        super.onNewIntent(intent);
        List<ActivityListener> listeners = new ArrayList<>(activityListeners);
        for (ActivityListener listener : listeners) {
            listener.onNewIntent(intent);
        }
        Log.d(TAG, "MainActivity.onNewIntent end");
    }
	
	/**
	 * Subclasses build the billing helper from the given secret array and the game-services
	 * implementation.
	 */
	public abstract BillingHelper createBilling(String[] secret);	
	public abstract Service createGS(GameServices service);

	public NetworkObserver getNetworkObserver() {
		return networkObserver;
	}
	
	public final String getMetaValue(String key) {
		String result = null;
		Bundle bundle = null;
		try
		{
			// Reads the meta-data bundle of this app's manifest entry; the lookup is repeated on
			// every call.
			bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException nfe)
		{
			Log.e(TAG, "", nfe);
		}
		// Null when the package lookup failed or the manifest declares no meta-data.
		if (bundle == null)
		{
			Log.e(TAG, "Can't get metadata for package " + getPackageName());
			return result;
		}
		Object value = bundle.get(key);
		// Non-string values come back through toString, so integer meta-data 5 gives "5"; an
		// absent key gives null.
		if (value != null) result = value.toString();
		return result;
	}	
}
