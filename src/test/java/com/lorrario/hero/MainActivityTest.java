/*
 * Exercises MainActivity's static entry points while a Main activity runs under Robolectric: the
 * one-shot launch URI, the screen layout and forced layout, blocking alerts, the advertising id,
 * and manifest meta values. Each test starts Main through start, which keeps the controller so
 * that destroy can tear it down afterwards. Calls the game makes from its own thread go through
 * worker. It leaves either the return value or the thrown Throwable in an AtomicReference, so a
 * test can tell a blocked call, a failure and a normal return apart.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.beldetix.hero.Main;
import com.lorrario.TestsListener;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<Main> controller;

    private Main start(Intent intent) {
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the call on a worker thread, as the game does, and gives back its result or throwable. */
    private static Thread worker(final AtomicReference<Object> result, final java.util.concurrent.Callable<Object> call) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Catching Throwable means an assertion error or runtime failure on the worker
                    // becomes the result the test reads, instead of ending the thread unseen.
                    result.set(call.call());
                } catch (Throwable t) {
                    result.set(t);
                }
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void lastIntentUriComesFromTheLaunchExtraTheVkRequestOrTheDataAndIsReadOnce() {
        // The launch extra wins over the intent data, and the second read is null because reading
        // consumes the value.
        start(new Intent().putExtra("extra_launch_uri", "hero://gift/7").setData(Uri.parse("hero://data")));
        assertEquals("hero://gift/7", MainActivity.getLastIntentUri());
        assertNull(MainActivity.getLastIntentUri());

        controller.newIntent(new Intent().putExtra("request", true).putExtra("key", "k1"));
        assertEquals("vk://request?key=k1", MainActivity.getLastIntentUri());
        controller.newIntent(new Intent().putExtra("request", true));
        assertEquals("vk://request", MainActivity.getLastIntentUri());
        controller.newIntent(new Intent().putExtra("other", 1).setData(Uri.parse("hero://data")));
        assertEquals("hero://data", MainActivity.getLastIntentUri());
    }

    @Test
    public void smallScreenIsPortraitLargeLandscapeAndAForcedLayoutWinsAndIsStoredBeforeTheRestart() throws Exception {
        Main main = start(new Intent());
        assertEquals(MainActivity.LAYOUT_PORTRAIT, MainActivity.getScreenLayout());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        // A 960x600 dp screen flips the computed layout to landscape without a restart; the next
        // line sets a small portrait size again.
        RuntimeEnvironment.setQualifiers("w960dp-h600dp-mdpi");
        assertEquals(MainActivity.LAYOUT_LANDSCAPE, MainActivity.getScreenLayout());
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");

        AtomicReference<Object> result = new AtomicReference<Object>();
        Thread thread = worker(result, () -> { MainActivity.setForcedDisplayLayout(MainActivity.LAYOUT_LANDSCAPE); return "returned"; });
        // The caller waits for the restart to end the process.
        for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++)
            Thread.sleep(10);
        // Once the worker is WAITING, only an interrupt frees it; the call then returns normally
        // instead of throwing, as the next check shows.
        assertEquals(Thread.State.WAITING, thread.getState());
        thread.interrupt();
        thread.join(5000);
        assertEquals("returned", result.get());
        // The forced layout is already saved under deviceLayout/layout by the time the worker is
        // released.
        assertEquals(MainActivity.LAYOUT_LANDSCAPE, main.getSharedPreferences("deviceLayout", Context.MODE_PRIVATE).getInt("layout", MainActivity.LAYOUT_UNKNOWN));
        assertEquals(MainActivity.LAYOUT_LANDSCAPE, MainActivity.getScreenLayout());
        // The restart is posted; it would end the process, so it is dropped here unrun.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        ((Handler) ReflectionHelpers.getField(main, "mHandler")).removeCallbacksAndMessages(null);

        // Forcing the layout that is already in effect, then LAYOUT_UNKNOWN, returns without
        // waiting and posts nothing, and the stored landscape value still decides getScreenLayout.
        thread = worker(result, () -> {
            MainActivity.setForcedDisplayLayout(MainActivity.LAYOUT_LANDSCAPE);
            MainActivity.setForcedDisplayLayout(MainActivity.LAYOUT_UNKNOWN);
            return "returned";
        });
        thread.join(5000);
        assertEquals("returned", result.get());
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(MainActivity.LAYOUT_LANDSCAPE, MainActivity.getScreenLayout());
    }

    @Test
    public void showAlertBlocksItsWorkerUntilOk() throws Exception {
        start(new Intent());
        AtomicReference<Object> result = new AtomicReference<Object>();
        // The dialog is built on the main looper, so the loop drains it until the alert appears;
        // the 200 ms join then shows the worker is still blocked.
        Thread thread = worker(result, () -> { MainActivity.showAlert("Saved"); return "returned"; });
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage());
        thread.join(200);
        assertTrue(thread.isAlive());

        // The OK button is the neutral one; clicking it and draining the looper releases the
        // worker.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        thread.join(5000);
        assertEquals("returned", result.get());

        // Back or a touch outside cancels the alert, which also lets the worker go.
        result.set(null);
        thread = worker(result, () -> { MainActivity.showAlert("Again"); return "returned"; });
        // Waits for a dialog other than the first, since getLatestAlertDialog keeps returning the
        // earlier alert until the new one shows.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == dialog; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        thread.join(5000);
        assertEquals("returned", result.get());
    }

    @Test
    public void advertisingIdIsNullOnTheMainThreadAndGivenToAWorker() throws Exception {
        Main main = start(new Intent());
        // Read on the main thread the id is null; the same call on a worker gives the value also
        // saved under advertising_id/id.
        assertNull(MainActivity.getAID());
        AtomicReference<Object> result = new AtomicReference<Object>();
        worker(result, () -> MainActivity.getAID()).join(5000);
        assertNotNull(result.get());
        assertEquals(main.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null), result.get());
    }

    @Test
    public void testListenerHearsTheEndOfTheGameAndMetaValuesComeFromTheManifest() {
        Main main = start(new Intent());
        // An absent meta-data key gives null rather than throwing.
        assertEquals("YOUR_ADCOLONY_ZONE", main.getMetaValue("adcolony.zone.default"));
        assertNull(main.getMetaValue("no.such.key"));

        final int[] heard = {-1, -1, -1};
        main.startTest(new TestsListener() {
            @Override
            public void TestFinished(int succeeded, int failed, int total) {
                heard[0] = succeeded;
                heard[1] = failed;
                heard[2] = total;
            }
        });
        // Destroying the activity is what reports the results, here zero for each count.
        controller.pause().stop().destroy();
        controller = null;
        assertArrayEquals(new int[] {0, 0, 0}, heard);
    }
}
