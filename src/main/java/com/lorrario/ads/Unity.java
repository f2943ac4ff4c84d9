/*
 * Builds the Unity Ads configuration map from two meta-data values: with both present it stores
 * the game id and a single rewarded-video zone id as a plain string, otherwise it returns an empty
 * map.
 */
package com.lorrario.ads;

import com.lorrario.hero.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class Unity extends AdsNetwork {

    public static Map<String, Object> configure() {
        HashMap<String, Object> configData = new HashMap<>();
        String appId = MainActivity.getInstance().getMetaValue("unityads.id");
        String zoneId = MainActivity.getInstance().getMetaValue("unityads.zone.default");
        if (appId != null && zoneId != null) {
            configData.put("game.id.key", appId);
            configData.put("zone.id.rewarded.video", zoneId);
        }
        return configData;
    }
}
