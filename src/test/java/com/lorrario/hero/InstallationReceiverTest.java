/*
 * Drives InstallationReceiver directly with install-referrer intents under Robolectric and reads
 * back what it stored through retrieveReferralParams. One test sends a URL-encoded referrer and
 * checks that its utm_source, utm_medium and utm_campaign values are stored, with the undecoded
 * string kept under raw_referrer. The other test registers the receiver with meta-data whose
 * fwd.-prefixed keys name Forwarded. It checks that another action is ignored, and that the
 * referrer intent reaches every receiver named that way.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class InstallationReceiverTest {

    private static final String REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";

    /** A receiver named by the "fwd." meta-data; keeps what it hears. */
    public static class Forwarded extends BroadcastReceiver {
        /**
         * Static, because the Forwarded objects are built by the code under test and the test
         * never holds them; it is cleared before use because it outlives each test.
         */
        static final List<Intent> heard = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    }

    @Test
    public void storesTheExpectedReferrerParameters() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(REFERRER_ACTION)
                .putExtra("referrer", "utm_source%3Dmail%26utm_medium%3Dbanner%26utm_campaign%3Dwinter%26other%3Dx");

        new InstallationReceiver().onReceive(context, intent);

        assertEquals("mail", InstallationReceiver.retrieveReferralParams(context, "utm_source"));
        assertEquals("banner", InstallationReceiver.retrieveReferralParams(context, "utm_medium"));
        assertEquals("winter", InstallationReceiver.retrieveReferralParams(context, "utm_campaign"));
        // raw_referrer holds the extra exactly as received, with %3D and %26 still encoded.
        assertEquals("utm_source%3Dmail%26utm_medium%3Dbanner%26utm_campaign%3Dwinter%26other%3Dx",
                InstallationReceiver.retrieveReferralParams(context, "raw_referrer"));
        // The other parameter in the same referrer is not stored, so it reads back null.
        assertNull(InstallationReceiver.retrieveReferralParams(context, "other"));
    }

    @Test
    public void ignoresOtherActionsAndForwardsTheReferrerToEachFwdReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info = new ActivityInfo();
        info.packageName = context.getPackageName();
        info.name = InstallationReceiver.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("fwd.first", Forwarded.class.getName());
        info.metaData.putString("fwd.second", Forwarded.class.getName());
        // A key without the fwd. prefix must not cause forwarding; if it did, Forwarded would be
        // heard three times instead of two.
        info.metaData.putString("other", Forwarded.class.getName());
        // The meta-data is attached to InstallationReceiver's own registration in the shadow
        // package manager.
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateReceiver(info);
        Forwarded.heard.clear();

        new InstallationReceiver().onReceive(context,
                new Intent("com.example.OTHER").putExtra("referrer", "utm_source%3Dmail"));

        // An intent with the wrong action but a valid referrer stores nothing and is forwarded
        // nowhere.
        assertNull(InstallationReceiver.retrieveReferralParams(context, "utm_source"));
        assertEquals(0, Forwarded.heard.size());

        Intent intent = new Intent(REFERRER_ACTION).putExtra("referrer", "utm_source%3Dmail");
        new InstallationReceiver().onReceive(context, intent);

        assertEquals("mail", InstallationReceiver.retrieveReferralParams(context, "utm_source"));
        assertEquals(2, Forwarded.heard.size());
        // Intent does not override equals, so these checks require the very intent passed in, not
        // a copy.
        assertEquals(intent, Forwarded.heard.get(0));
        assertEquals(intent, Forwarded.heard.get(1));
    }
}
