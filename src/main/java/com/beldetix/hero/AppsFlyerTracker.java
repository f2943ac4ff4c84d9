/*
 * Reports an in-app purchase to AppsFlyer as an event named after the product, with the price as
 * revenue text, using the application context.
 */
package com.beldetix.hero;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

public class AppsFlyerTracker
{

    public void trackInApp(String productName, float price)
    {
        String s_revenue = new Double(price).toString();
    	Log.d("APPSFLYER", "Track purchase: " + new Double(price).toString() + " " + productName);
    	Context context = MainApplication.getContext();
    	Log.d("APPSFLYER", context.toString());
        AppsFlyerLib.sendTrackingWithEvent( context, productName, s_revenue);
    }


}
