/*
 * Watches connectivity broadcasts and tells registered listeners only when the connected state
 * flips. The constructor records the initial state and registers the receiver, and destroy must
 * unregister it; MainActivity owns one per activity instance.
 */
package com.lorrario.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkObserver {
	
	private static final String LOG_TAG = NetworkObserver.class.getName();
	
	public interface NetworkListener {
		void onNetworkConnectionChanged(boolean isConnected);
	}
	
	private final Context context;
	private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();
	/**
	 * Last reported state, so broadcasts with no change notify nobody: connected then connected is
	 * silent, while connected then disconnected sends false.
	 */
	private boolean hadNetwork;
	private final BroadcastReceiver networkListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hasNetwork = isInternetAvailable(context);
			if (hasNetwork != hadNetwork) {
				Log.i(LOG_TAG, "Network state changed (" + (hasNetwork ? "connected" : "disconnected") + ")");
				hadNetwork = hasNetwork;
				// Listeners are called while holding the list lock, the same lock that add and
				// remove take.
				synchronized (listeners) {
					for (NetworkListener listener : listeners) {
						listener.onNetworkConnectionChanged(hasNetwork);
					}
				}
			}
		}
	};

	public NetworkObserver(Context context) {
		this.context = context;
		hadNetwork = isInternetAvailable(context);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkListener, filter);
	}

	public void destroy() {
		context.unregisterReceiver(networkListener);
	}
	
	public void addNetworkListener(NetworkListener listener) {
		synchronized (listeners) {
			// Null and duplicate listeners are ignored, so each registered listener gets exactly
			// one call per change.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void removeListener(NetworkListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public static boolean isInternetAvailable() {
		return isInternetAvailable(MainActivity.getInstance());
	}
	
	public static boolean isInternetAvailable(Context context) {
        boolean available = false;
		// A null context, as when getInstance returns null, reports false.
		if (context != null) {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        available = info != null && info.isConnected();
		}
        return available;
    } 
}
