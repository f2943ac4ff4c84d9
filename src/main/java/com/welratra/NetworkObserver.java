/*
 * Watches connectivity broadcasts and tells registered listeners when the connected state flips.
 * The constructor records the current state and registers a receiver. Each broadcast rechecks
 * hasNetwork and notifies only when the value differs from the stored one, so repeated broadcasts
 * with an unchanged state stay silent. destroy unregisters the receiver.
 */
package com.welratra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkObserver {

    public interface NetworkListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    private static final String LOG_TAG = NetworkObserver.class.getName();

    private final Context context;
    private final BroadcastReceiver networkListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentNetwork = hasNetwork();
            // Comparing with the stored state turns many broadcasts into one call per actual
            // change, for example connected to disconnected.
            if (currentNetwork != hadNetwork) {
                Log.i(LOG_TAG, "Network state changed (" + (currentNetwork ? "connected" : "disconnected") + ")");
                hadNetwork = currentNetwork;
                // Dispatch holds the list lock, so add and remove calls on other threads wait
                // until every listener has been called.
                synchronized (listeners) {
                    for (NetworkListener listener : listeners) {
                        listener.onNetworkConnectionChanged(currentNetwork);
                    }
                }
            }
        }
    };
    private boolean hadNetwork;
    private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();

    public NetworkObserver(Context context) {
        this.context = context;
        // The starting state is read before registering, so the first broadcast is compared
        // against the real state rather than false.
        hadNetwork = hasNetwork();
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkListener, networkFilter);
    }

    public void destroy() {
        context.unregisterReceiver(networkListener);
    }

    public void addNetworkListener(NetworkListener listener) {
        synchronized (listeners) {
            // Nulls and duplicates are ignored, so each listener gets at most one call per change.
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

    public boolean hasNetwork() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network and it reports connected; with no active
        // network the result is false.
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
    }
}
