/*
 * Checks how FeatureProvider picks its provider from application meta-data after initStatic, for
 * both the com.lorrario.hero and the com.beldetix.hero classes. With the test manifest, the first
 * resolves to GOOGLE, named "google". The second reads its own key without regard to case, and
 * keeps the provider it already has when the value matches none.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureProviderTest {

    @Test
    public void providerComesFromTheManifestMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        FeatureProvider.initStatic(app);
        assertEquals(FeatureProvider.GOOGLE, FeatureProvider.get());
        assertEquals("google", FeatureProvider.getName());
    }

    @Test
    public void olderProviderReadsItsOwnKeyIgnoringCaseAndKeepsItOnAnUnknownValue() {
        Application app = RuntimeEnvironment.getApplication();
        // Edits go into the shadowed package info, so the next initStatic call sees them without
        // building a new application.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("com.beldetix.features.provider", "Amazon");
        com.beldetix.hero.FeatureProvider.initStatic(app);
        assertEquals(com.beldetix.hero.FeatureProvider.AMAZON, com.beldetix.hero.FeatureProvider.get());

        metaData.putString("com.beldetix.features.provider", "other");
        com.beldetix.hero.FeatureProvider.initStatic(app);
        assertEquals("amazon", com.beldetix.hero.FeatureProvider.getName());
    }
}
