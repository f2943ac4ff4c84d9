package com.lorrario.googleadapter.billing;

import com.lorrario.core.billing.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one entry of the sku details list that the Play billing service returns.
 */
class SkuDetailsBuilder {
    private final String mJson;

    SkuDetailsBuilder(String json) {
        mJson = json;
    }

    SkuDetails build() throws JSONException {
        JSONObject o = new JSONObject(mJson);
        return new SkuDetails(o.getString("productId"), o.optString("price"));
    }
}
