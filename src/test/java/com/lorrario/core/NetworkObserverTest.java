/*
 * Checks that NetworkObserver passes listeners only real changes in connectivity. setNetwork
 * replaces the active network info, broadcasts CONNECTIVITY_ACTION and idles the main looper, so
 * each change is delivered before the next one. The observer is created while connected, so the
 * sequence true, false, false, true yields only false then true, and the broadcast after destroy
 * is not heard.
 */
package com.lorrario.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkObserverTest {

    /**
     * Idling after the broadcast is what delivers it; without it the receivers would run only
     * later.
     */
    private static void setNetwork(Application app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listenersHearOnlyRealChanges() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Boolean> heard = new ArrayList<Boolean>();
        setNetwork(app, true);
        NetworkObserver observer = new NetworkObserver(app);
        observer.addNetworkListener(new NetworkObserver.NetworkListener() {
            @Override
            public void onNetworkConnectionChanged(boolean isConnected) {
                heard.add(isConnected);
            }
        });

        // The first broadcast repeats the state the observer started with, so it is not reported.
        setNetwork(app, true);
        setNetwork(app, false);
        setNetwork(app, false);
        setNetwork(app, true);
        observer.destroy();
        // After destroy this disconnect reaches no listener, which keeps the heard list at two
        // entries.
        setNetwork(app, false);

        assertEquals(Arrays.asList(false, true), heard);
    }
}
