/*
 * Builds the ChartBoost configuration map from two string resources: with both non-null it holds
 * the app id, the signature and autocache enabled, otherwise it comes back empty.
 */
package com.lorrario.ads;

import com.lorrario.hero.MainActivity;
import com.beldetix.hero.R;

import java.util.HashMap;
import java.util.Map;

public class ChartBoost extends AdsNetwork {
    public static Map<String, Object> config() {
        Map<String, Object> configData = new HashMap<>();

        String appId = MainActivity.getInstance().getString(R.string.chartboost_id);
        String appSig = MainActivity.getInstance().getString(R.string.chartboost_sig);

        if (appId != null && appSig != null) {
            configData.put("AppId", appId);
            configData.put("AppSignature", appSig);
            configData.put("AutocacheEnabled", true);
        }
        return configData;
    }
}
