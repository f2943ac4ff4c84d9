/*
 * Builds a Purchase from the store's purchase JSON. The item type comes from the caller, and the
 * order id, sku, payload and token come from the JSON.
 */
package com.lorrario.googleadapter.billing;

import com.lorrario.core.billing.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the purchase JSON that the Play billing service returns.
 */
class PurchaseBuilder {
    private final String mItemType;
    private final String mJson;

    PurchaseBuilder(String itemType, String json, String signature) {
        mItemType = itemType;
        mJson = json;
    }

    Purchase build() throws JSONException {
        JSONObject o = new JSONObject(mJson);
        // optString gives an empty string for a missing key, so only malformed JSON makes build
        // throw; productId becomes the sku.
        return new Purchase(mItemType, o.optString("orderId"), o.optString("productId"), o.optString("developerPayload"),
                o.optString("purchaseToken"));
    }
}
