package com.lorrario.googleadapter.billing;

import com.lorrario.core.billing.VerificationStreamWriter;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes what the verification server checks: the purchase JSON, its signature and the device id.
 */
class VerificationWriter implements VerificationStreamWriter {
    private final String mPurchaseData;
    private final String mSignature;

    VerificationWriter(String purchaseData, String signature) {
        mPurchaseData = purchaseData;
        mSignature = signature;
    }

    @Override
    public void write(DataOutputStream ds, String deviceId) throws IOException {
        ds.writeUTF(mPurchaseData);
        ds.writeUTF(mSignature);
        ds.writeUTF(deviceId);
    }
}
