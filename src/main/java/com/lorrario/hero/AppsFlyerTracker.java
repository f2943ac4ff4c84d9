/*
 * Reports a purchase to AppsFlyer as an af_purchase event whose value map carries the revenue and
 * the product id, using the application context.
 */
package com.lorrario.hero;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerTracker {
	public void trackInApp(String productId, float revenue) {
		final Context context = MainApplication.getContext();
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_revenue", revenue);
		eventValue.put("af_content_type", productId);
		// The float revenue is widened to double only for this log line.
		Log.d("APPSFLYER", "Track purchase: " + Double.toString(revenue) + " " + productId);
		AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
	}
}
