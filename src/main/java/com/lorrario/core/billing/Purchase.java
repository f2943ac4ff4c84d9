/*
 * Immutable record of one store purchase: item type, order id, sku, developer payload and purchase
 * token, all set once in the constructor and read through getters.
 */
package com.lorrario.core.billing;

/**
 * One purchase as the store reported it.
 */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String orderId, String sku, String developerPayload, String token) {
        mItemType = itemType;
        mOrderId = orderId;
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mToken = token;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // The token is left out of the text, so a logged purchase does not carry it.
        return "Purchase(" + mItemType + " " + mSku + " order " + mOrderId + " payload " + mDeveloperPayload + ")";
    }
}
