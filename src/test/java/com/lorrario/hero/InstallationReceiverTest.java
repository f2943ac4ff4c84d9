package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallationReceiverTest {

    @Test
    public void storesTheExpectedReferrerParameters() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dmail%26utm_medium%3Dbanner%26utm_campaign%3Dwinter%26other%3Dx");

        new InstallationReceiver().onReceive(context, intent);

        assertEquals("mail", InstallationReceiver.retrieveReferralParams(context, "utm_source"));
        assertEquals("banner", InstallationReceiver.retrieveReferralParams(context, "utm_medium"));
        assertEquals("winter", InstallationReceiver.retrieveReferralParams(context, "utm_campaign"));
        assertEquals("utm_source%3Dmail%26utm_medium%3Dbanner%26utm_campaign%3Dwinter%26other%3Dx",
                InstallationReceiver.retrieveReferralParams(context, "raw_referrer"));
        assertNull(InstallationReceiver.retrieveReferralParams(context, "other"));
    }
}
