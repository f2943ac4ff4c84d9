/*
 * Builds the AdColony configuration map from two application meta-data values: when both are
 * present it holds the app id and a one-element rewarded-video zone array, otherwise it comes back
 * empty.
 */
package com.lorrario.ads;

import com.lorrario.core.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class AdColonyNetwork extends AdsNetwork  {

    public static Map<String, Object> configure() {
        HashMap<String, Object> configData = new HashMap<String, Object>();
        String appId = MainActivity.getInstance().getMetaValue("adcolony.id");
        String zoneId = MainActivity.getInstance().getMetaValue("adcolony.zone.default");
        if (appId != null && zoneId != null) {
            configData.put("app.id", appId);
            configData.put("zone.ids.rewarded.video", new String[] {zoneId});
        }
        return configData;
    }


}
