/*
 * Reports two events to the Tune SDK, tutorial completion and a purchase, each tagged with the
 * OpenUDID device id as user id. Events are sent only when the build's version name ends in ".2"
 * or ".7". Each method also sends nothing when Tune.getInstance() returns null.
 */
package com.lorrario.hero;

import android.util.Log;

import com.beldetix.hero.BuildConfig;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

import net.openudid.android.OpenUDID;

public class TuneTracker {
	/**
	 * This build's version name ends in ".2", so this returns true.
	 */
	private boolean isTuneAvailable() {		
		return BuildConfig.VERSION_NAME.endsWith(".2") || BuildConfig.VERSION_NAME.endsWith(".7");		
	}

	public void trackTutorialPassed() {
		if(isTuneAvailable()) {
			String deviceId = OpenUDID.getOpenUDIDInContext();
			Log.v("TUNE", "trackTutorialPassed for user id: " + deviceId);

			Tune tune = Tune.getInstance();
			if(tune != null) {
				tune.setUserId(deviceId);
				tune.measureEvent("tutorial_complete");
			}
		}
	}

	/**
	 * Sends a single item with quantity 1, and the given price as the event revenue in the
	 * hard-coded currency USD.
	 */
	public void trackPurchase(String productId, float price) {
		if(isTuneAvailable()) {
			String deviceId = OpenUDID.getOpenUDIDInContext();
			Log.v("TUNE", "trackPurchase " + productId + " " + price);

			Tune tune = Tune.getInstance();
			if(tune != null) {
				// Create the Tune Event Item
				TuneEventItem item = new TuneEventItem(productId).withQuantity(1);

				// The user id is set on the shared instance before measureEvent, so the purchase
				// is attributed to this device id.
				tune.setUserId(deviceId);

				List<TuneEventItem> items = new ArrayList<TuneEventItem>();
				items.add(item);
				tune.measureEvent(new TuneEvent("purchase")
				.withEventItems(items)
				.withRevenue(price)
				.withCurrencyCode("USD"));
			}
		}
	}
}
