package com.lorrario.core.billing;

/**
 * What the store tells about one sku.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mSku + " " + mPrice + ")";
    }
}
