/*
 * Checks that the tracker wrappers reach their libraries by reading the log lines those libraries
 * write under Robolectric, collected per tag by logs. Purchases, the tutorial and level points are
 * sent while a Main activity runs. While the activity lives, D2dAdapter logs a session around the
 * events it forwards, and it drops events once the activity is destroyed. Without a context, or
 * with empty keys, it stays disabled.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.beldetix.hero.Main;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.openudid.android.OpenUDID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    /**
     * Only the messages are kept, in logging order, so assertions compare plain strings.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void purchasesTutorialAndPointsReachTheTrackers() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        new AppsFlyerTracker().trackInApp("gems_100", 0.99f);
        new TuneTracker().trackTutorialPassed();
        new TuneTracker().trackPurchase("gems_100", 0.99f);
        new EventLogger().logPoint("level_3", "2");
        controller.pause().stop().destroy();

        assertTrue(logs("AppsFlyerLib").contains("event af_purchase {af_revenue=0.99, af_content_type=gems_100}"));
        // The user id in these lines is the OpenUDID the app obtained, so the expected text is
        // built from that same value.
        String user = OpenUDID.getOpenUDIDInContext();
        assertTrue(logs("Tune").containsAll(Arrays.asList("event tutorial_complete user " + user,
                "event purchase [gems_100 x1] 0.9900000095367432 USD user " + user)));
        List<String> crashlytics = logs("Crashlytics");
        // Only the last two lines are compared: the point and then its star value.
        assertEquals(Arrays.asList("point=level_3", "star=2"), crashlytics.subList(crashlytics.size() - 2, crashlytics.size()));
    }

    @Test
    @Config(application = com.beldetix.hero.MainApplication.class)
    public void olderAppsFlyerTrackerSendsThePriceAsText() {
        new com.beldetix.hero.AppsFlyerTracker().trackInApp("gems_100", 0.99f);
        assertEquals(Arrays.asList("event gems_100 0.9900000095367432"), logs("AppsFlyerLib"));
    }

    @Test
    public void devToDevGetsSessionsAndEventsWhileEnabled() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        D2dAdapter d2d = new D2dAdapter();
        d2d.realPayment("order_1", 0.99f, "gems_100", "USD");
        d2d.levelUp(5, 100, 20);
        d2d.socialNetworkConnect("fb");
        d2d.socialNetworkConnect("vk");
        d2d.socialNetworkConnect("ok");
        d2d.purchaseItem("sword", "weapon", 1, 30, "crystals");
        // A null params argument and an empty CustomEventParams log differently, as "event boss"
        // and "event boss with params".
        d2d.customEvent("boss", null);
        d2d.customEvent("boss", new CustomEventParams());
        controller.pause().stop().destroy();
        // Sent after the activity is destroyed, so it must not appear in the log.
        d2d.customEvent("after_terminate", null);

        // The whole tag log is compared, so an extra or a missing line fails as well as a changed
        // one.
        assertEquals(Arrays.asList("init YOUR_D2D_APP_KEY", "session started", "real payment order_1 0.99 gems_100 USD",
                "level up 5 {crystals=20, coins=100}", "social network fb", "social network vk", "social network ok",
                "purchase sword weapon 1 30 crystals", "event boss", "event boss with params", "session ended"), logs("DevToDev"));
        assertFalse(D2dAdapter.isEnabled());
    }

    @Test
    public void devToDevNeedsAContextAndBothKeys() {
        final Application app = RuntimeEnvironment.getApplication();
        final Resources res = app.getResources();
        // Wraps the application so every string resource reads as empty, which leaves both keys
        // blank.
        Context noKeys = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "";
                    }
                };
            }
        };
        D2dAdapter.setup(noKeys);
        assertFalse(D2dAdapter.isEnabled());
        D2dAdapter.setup(null);
        D2dAdapter.startSession();
        assertFalse(D2dAdapter.isEnabled());
        D2dAdapter.setup(app);
        assertTrue(D2dAdapter.isEnabled());
        D2dAdapter.terminate();
        // Only the successful setup adds a line; the failed setups, the startSession while
        // disabled and terminate add none.
        assertEquals(Arrays.asList("init YOUR_D2D_APP_KEY"), logs("DevToDev"));
    }
}
