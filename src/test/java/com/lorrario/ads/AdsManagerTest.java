/*
 * Runs AdsManager on a Main built by Robolectric, constructing it on its own single thread as the
 * game does. Two channels show what happens: the game's libhero "AdsManager." lines captured by
 * GameOutput, and the "Fyber" log tag in ShadowLog. requests() counts the request log lines that
 * name this manager instance. watchVideo plays a whole show cycle: showAd starts the video screen
 * for result with request code 12345, and the test pauses Main, drives RewardedVideoActivity, and
 * hands its result back to Main before resuming it.
 */
package com.lorrario.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beldetix.hero.GameOutput;
import com.beldetix.hero.Main;
import com.fyber.ads.videos.RewardedVideoActivity;
import com.fyber.requesters.RewardedVideoRequester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * AdsManager as the game builds it (on its own thread) on a running Main, with the network's video
 * screen that the app declares.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private final GameOutput seen = new GameOutput();
    /**
     * A single thread, so AdsManager is built off the main thread and later calls see the same
     * thread; stopMain shuts it down.
     */
    private final ExecutorService game = Executors.newSingleThreadExecutor();
    private ActivityController<Main> controller;
    private Main main;
    private AdsManager ads;

    @Before
    public void startMain() throws Exception {
        seen.start();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Waits at most 5 s for construction, then idles the main looper so the start that
        // construction posted has run.
        ads = game.submit(AdsManager::new).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopMain() {
        // The manager is destroyed before the activity it listens to.
        ads.destroy();
        controller.pause().stop().destroy();
        game.shutdownNow();
        seen.stop();
    }

    /**
     * For example, "libhero: AdsManager.onAdShown(7, 8, false, fyber)" becomes "onAdShown(7, 8,
     * false, fyber)"; other lines are skipped.
     */
    private List<String> reached() {
        List<String> lines = new ArrayList<>();
        for (String line : seen.captured().split("\n")) {
            if (line.startsWith("libhero: AdsManager.")) {
                lines.add(line.substring("libhero: AdsManager.".length()).trim());
            }
        }
        return lines;
    }

    private int fyberLogs(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fyber")) {
            count += item.msg.startsWith(message) ? 1 : 0;
        }
        return count;
    }

    private int requests() {
        // The request message includes the manager's toString, so only this instance's requests
        // are counted.
        return fyberLogs("rewarded video request for " + ads);
    }

    /**
     * canShow asks for an ad when none is cached; idling lets the answer arrive, so a following
     * showAd succeeds.
     */
    private void cached() {
        ads.canShow();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resumingWithFyberIdStartsFyberAndARequestFollows() throws Exception {
        assertEquals(1, fyberLogs("started for YOUR_FYBER_ID"));
        assertEquals(0, requests());
        // The first request comes on its own some time after the start; this polls every 200 ms
        // for up to 40 s.
        for (long end = System.currentTimeMillis() + 40000; requests() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, requests());
        assertTrue(ads.showAd(1, 2));
    }

    @Test
    public void canShowAsksForAnAdWhenNoneIsCached() {
        assertFalse(ads.canShow());
        // A second canShow while a request is pending adds no request; after idling, an ad is
        // cached and canShow is true without a new one.
        assertFalse(ads.canShow());
        assertEquals(1, requests());
        ShadowLooper.idleMainLooper();
        assertTrue(ads.canShow());
        assertEquals(1, requests());
    }

    /**
     * Shows an ad and drives the screen that showAd starts: closed after the video, or left with
     * Back. Main is paused under it and gets its result as on Android.
     */
    private void watchVideo(boolean toTheEnd) {
        assertTrue(ads.showAd(7, 8));
        IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(12345, screen.requestCode);
        assertEquals(RewardedVideoRequester.VIDEO_ACTIVITY, screen.intent.getComponent().getClassName());
        // Main is paused before the video screen comes up, as on Android.
        controller.pause();
        Activity video = Robolectric.buildActivity(RewardedVideoActivity.class, screen.intent).setup().get();
        if (toTheEnd) {
            ArrayList<View> close = new ArrayList<>();
            // Clicking the view labelled "Close" ends the watched video; Back leaves it
            // unfinished.
            video.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
            close.get(0).performClick();
        } else {
            video.onBackPressed();
        }
        assertTrue(video.isFinishing());
        // The video activity's own result code and intent go back to Main, and the resume follows.
        shadowOf(main).receiveResult(screen.intent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theVideoScreenClosedOrLeftReachesTheGame_andANewRequestFollows() {
        // With nothing cached, showAd fails and starts no screen.
        assertFalse(ads.showAd(1, 2));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        cached();
        watchVideo(true);
        watchVideo(false);
        // A video closed after playing reports false and one left with Back reports true; each
        // show is followed by a new request, which with cached()'s request makes 3.
        assertEquals(Arrays.asList("onAdShown(7, 8, false, fyber)", "onAdShown(7, 8, true, fyber)"), reached());
        assertEquals(3, requests());
        assertTrue(ads.showAd(7, 8));
    }

    @Test
    public void anErrorOrNoResultCountsAsSkipped() {
        cached();
        // Delivered directly to Main with request code 12345: an ERROR status and a null result
        // intent are both reported as skipped.
        for (Intent result : Arrays.asList(new Intent().putExtra("ENGAGEMENT_STATUS", "ERROR"), null)) {
            assertTrue(ads.showAd(7, 8));
            shadowOf(main).callOnActivityResult(12345, Activity.RESULT_OK, result);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("onAdShown(7, 8, true, fyber)", "onAdShown(7, 8, true, fyber)"), reached());
        assertEquals(3, requests());
    }

    @Test
    public void destroyStopsItHearingTheActivity() {
        cached();
        assertTrue(ads.showAd(1, 2));
        // After destroy the result is ignored, resuming does not start the network again (still
        // one start), and showAd fails.
        ads.destroy();
        shadowOf(main).callOnActivityResult(12345, Activity.RESULT_OK,
                new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(0, reached().size());
        assertEquals(1, fyberLogs("started for"));
        assertFalse(ads.showAd(1, 2));
    }

    @Test
    public void configMapsCarryTheAppsValues_andAreEmptyWithoutMetaData() {
        // Each network's config map is read from the app's manifest metadata.
        Map<String, Object> chartboost = ChartBoost.config();
        assertEquals("YOUR_CHARTBOOST_ID", chartboost.get("AppId"));
        assertEquals("YOUR_CHARTBOOST_SIGNATURE", chartboost.get("AppSignature"));
        assertEquals(true, chartboost.get("AutocacheEnabled"));
        Map<String, Object> adColony = AdColonyNetwork.configure();
        assertEquals("YOUR_ADCOLONY_ID", adColony.get("app.id"));
        assertArrayEquals(new String[] {"YOUR_ADCOLONY_ZONE"}, (String[]) adColony.get("zone.ids.rewarded.video"));
        Map<String, Object> unity = Unity.configure();
        assertEquals("YOUR_UNITYADS_ID", unity.get("game.id.key"));
        assertEquals("YOUR_UNITYADS_ZONE", unity.get("zone.id.rewarded.video"));

        Bundle meta = shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
                .applicationInfo.metaData;
        // Removing a required metadata key empties AdColony's and Unity's maps rather than leaving
        // partial ones.
        meta.remove("adcolony.zone.default");
        meta.remove("unityads.id");
        assertTrue(AdColonyNetwork.configure().isEmpty());
        assertTrue(Unity.configure().isEmpty());
    }
}
