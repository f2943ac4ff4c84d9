/*
 * Tests SafeTime, which saves a cutoff time together with the boot-clock reading taken at that
 * moment, and derives a safe current time from the two. The cutoff comes from a local TimeServer
 * found through the timeserver.url property. When that server is closed or silent, the local clock
 * is used and "Server date: null" is logged. The shadow clock is first moved an hour ahead, which
 * sets elapsedRealtime and so the width of the validity window.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.beldetix.hero.Main;
import com.lorrario.server.TimeServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SafeTimeTest {

    private static SharedPreferences saved() {
        return MainApplication.getContext().getSharedPreferences(SafeTime.CUTOFF_SAVE, Context.MODE_PRIVATE);
    }

    private static void save(long cutoff, long bootMillis) {
        saved().edit().putLong(SafeTime.CUTOFF_SAVE_PARAM, cutoff).putLong(SafeTime.CUTOFF_BOOT_MILLIS, bootMillis).commit();
    }

    @After
    public void forgetTheServer() {
        // The property lives for the whole JVM, so it is cleared to keep one test's server address
        // out of the next.
        System.clearProperty("timeserver.url");
    }

    private static boolean logged(String text) {
        // Matches on the start of each message, whatever its tag.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith(text));
    }

    @Test
    public void theTimeServersAnswerBecomesTheCutoff() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        try (TimeServer server = new TimeServer()) {
            System.setProperty("timeserver.url", server.url());
            long before = System.currentTimeMillis();
            // With true, the constructor already holds a cutoff when it returns; the test below
            // built with false calls run() itself after each save.
            SafeTime safeTime = new SafeTime(true);

            long cutoff = safeTime.getCutoffDate().getTime();
            assertFalse(logged("Server date: null"));
            assertEquals(0, cutoff % 1000); // whole seconds, as the server answers
            // If before is 5,400 ms, a reply cut to whole seconds can be 5,000, still above before
            // - 1000 = 4,400.
            assertTrue(before - 1000 < cutoff && cutoff <= System.currentTimeMillis());
            assertEquals(cutoff, saved().getLong(SafeTime.CUTOFF_SAVE_PARAM, 0));
            assertTrue(safeTime.isCutoffPointValid());
        } finally {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void unreachableOrSilentServerGivesTheLocalTimeAndSavesIt() throws Exception {
        // Closing the server right after it binds leaves an address that refuses connections.
        TimeServer down = new TimeServer();
        down.close();
        System.setProperty("timeserver.url", down.url());
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        long before = System.currentTimeMillis();
        SafeTime safeTime = new SafeTime(true);
        long after = System.currentTimeMillis();

        long cutoff = safeTime.getCutoffDate().getTime();
        assertTrue(before <= cutoff && cutoff <= after);
        // The shadow boot clock does not advance by itself, so the saved boot reading equals
        // elapsedRealtime now.
        assertEquals(SystemClock.elapsedRealtime(), safeTime.getCutoffMillisecondsSinceBoot());
        assertEquals(cutoff, saved().getLong(SafeTime.CUTOFF_SAVE_PARAM, 0));
        assertEquals(SystemClock.elapsedRealtime(), saved().getLong(SafeTime.CUTOFF_BOOT_MILLIS, 0));
        assertTrue(safeTime.isCutoffPointValid());
        assertTrue(logged("Server date: null"));

        // A server that takes the connection and never answers.
        safeTime.deleteSavedCutoffPoint();
        ShadowLog.reset();
        // With a backlog of 1 on loopback the connection is accepted by the system, but nothing
        // ever reads or replies.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("timeserver.url", "http://127.0.0.1:" + silent.getLocalPort() + "/time");
            // A 30 s limit on a separate thread makes a SafeTime that never gives up fail the test
            // instead of hanging it.
            FutureTask<SafeTime> waiting = new FutureTask<SafeTime>(() -> new SafeTime(true));
            new Thread(waiting).start();
            assertTrue(waiting.get(30, TimeUnit.SECONDS).isCutoffPointValid());
            assertTrue(logged("Server date: null"));
        }
    }

    @Test
    public void cutoffIsValidOnlyBetweenItAndItPlusTimeSinceBoot() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        long now = System.currentTimeMillis();
        SafeTime safeTime = new SafeTime(false);

        // With boot reading 0 and elapsedRealtime at one hour, a cutoff 30 minutes back lies
        // inside the valid window from cutoff to cutoff + 1 h.
        save(now - Duration.ofMinutes(30).toMillis(), 0);
        safeTime.run();
        assertTrue(safeTime.isCutoffPointValid());

        // Two hours back is past cutoff + 1 h, and ten minutes ahead is after now, so both are
        // invalid.
        save(now - Duration.ofHours(2).toMillis(), 0);
        safeTime.run();
        assertFalse(safeTime.isCutoffPointValid());

        save(now + Duration.ofMinutes(10).toMillis(), 0);
        safeTime.run();
        assertFalse(safeTime.isCutoffPointValid());
    }

    @Test
    public void safeTimeMovesWithTheBootClockAndSavedValuesLoadBackAndAreDeleted() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        long cutoff = System.currentTimeMillis() - 1000;
        save(cutoff, SystemClock.elapsedRealtime());

        SafeTime safeTime = new SafeTime(true);
        assertEquals(cutoff, safeTime.getCutoffDate().getTime());
        // Right after loading, the boot clock equals the saved reading, so the safe time is the
        // cutoff itself; 5 s later on the boot clock it is cutoff + 5000.
        assertEquals(cutoff, safeTime.getSafeTimeMillis());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(cutoff + 5000, safeTime.getSafeTimeMillis());

        safeTime.deleteSavedCutoffPoint();
        assertFalse(saved().contains(SafeTime.CUTOFF_SAVE_PARAM));
        assertFalse(saved().contains(SafeTime.CUTOFF_BOOT_MILLIS));
    }
}
