/*
 * Runs Main through a full lifecycle under Robolectric while an ActivityListener registered on
 * MainActivity records each callback name in order. Mid-run it checks the instance accessor, the
 * application class, the requested orientation, the full-screen and hide-navigation UI flags, and
 * that the network observer's receiver listens for connectivity changes. After destroy it checks
 * the recorded callback order and that the receiver is no longer registered.
 */
package com.beldetix.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.view.View;

import com.lorrario.core.ActivityListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: Main with FbMainApplication through create, start, resume and back down. The
 * README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /**
     * Finds the receiver by identity among the app's registered receivers and reports whether its
     * filter includes CONNECTIVITY_ACTION; a receiver not found gives false.
     */
    private static boolean hearsConnectivity(ShadowApplication app, BroadcastReceiver receiver) {
        for (ShadowApplication.Wrapper wrapper : app.getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == receiver) {
                return wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }
        }
        return false;
    }

    @Test
    public void startsAndStops() {
        final List<String> calls = new ArrayList<String>();
        ActivityListener listener = new ActivityListener() {
            @Override public void onCreate() { calls.add("create"); }
            @Override public void onStart() { calls.add("start"); }
            @Override public void onResume() { calls.add("resume"); }
            @Override public void onPause() { calls.add("pause"); }
            @Override public void onStop() { calls.add("stop"); }
            @Override public void onDestroy() { calls.add("destroy"); }
            @Override public void onNewIntent(Intent intent) { calls.add("intent"); }
        };
        // Added through a static call before the activity is built, so it hears onCreate, and
        // removed in finally so it does not carry into other tests.
        com.lorrario.core.MainActivity.addActivityListener(listener);
        try {
            ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
            Main main = controller.get();
            assertSame(main, com.lorrario.core.MainActivity.getInstance());
            assertTrue(RuntimeEnvironment.getApplication() instanceof FbMainApplication);

            // The default screen, 320x470 dp, is a diagonal of about 3.6 inches: portrait.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
            // Each flag is masked out and compared on its own, so other visibility bits the
            // activity sets don't affect the check.
            int flags = main.getWindow().getDecorView().getSystemUiVisibility();
            assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
            assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
            // networkListener is read by reflection to get the exact receiver instance that the
            // observer registered.
            BroadcastReceiver observer = ReflectionHelpers.getField(main.getNetworkObserver(), "networkListener");
            assertTrue(hearsConnectivity(app, observer));

            // Sending a new intent between resume and pause puts "intent" right after "resume" in
            // the expected order.
            controller.newIntent(new Intent());
            controller.pause().stop().destroy();

            assertEquals("[create, start, resume, intent, pause, stop, destroy]", calls.toString());
            // The same receiver instance must be unregistered once the activity is destroyed.
            assertFalse(hearsConnectivity(app, observer));
        } finally {
            com.lorrario.core.MainActivity.removeActivityListener(listener);
        }
    }
}
