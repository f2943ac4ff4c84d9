/*
 * Holds the store-independent state of a billing helper: whether setup finished, whether it was
 * disposed, and the purchase and verification listeners. Public calls such as startSetup,
 * launchPurchaseFlow, consumeAsync and querySkuDetails forward to abstract hooks that a subclass
 * supplies. A subclass reports back through setupComplete, purchaseFailed and startVerification,
 * and verification spins off one thread per purchase. dispose clears the context and both
 * listeners, so reports made after it reach no listener.
 */
package com.lorrario.core.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lorrario.core.ActivityListener;

import java.util.Collections;
import java.util.List;

/**
 * The platform-neutral part of a billing: setup state, listeners and purchase verification. A
 * subclass talks to the store in the async* methods and reports back through setupComplete,
 * purchaseFailed and startVerification.
 */
public abstract class BillingHelper extends ActivityListener {

    private static final String LOG_TAG = "com.lorrario.core.billing.BillingHelper";

    public interface OnBillingSetupFinishedListener {
        void onSetupFinished(int result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(Purchase purchase);

        void onPurchaseFail(int response, String sku);
    }

    public interface OnVerificationFailed {
        void onVerificationFailed(int reason, String str);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, int result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<Integer> results);
    }

    public interface OnPurchaseDetails {
        void onPurchaseDetails(SkuDetails details);
    }

    private Context mContext;
    /**
     * Volatile, so a flag set on one thread is seen by checks made on another.
     */
    private volatile boolean mSetupDone;
    private volatile boolean mDisposed;
    private OnPurchaseFinishedListener mPurchaseListener;
    private OnVerificationFailed mVerificationListener;

    /**
     * The array is what the activity's createBilling was given; nothing here reads it.
     */
    public BillingHelper(Context context, String[] skus) {
        // The context is kept until dispose sets it to null; getContext returns null after that.
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public void setPurchaseListener(OnPurchaseFinishedListener listener) {
        mPurchaseListener = listener;
    }

    public void setVerificationListener(OnVerificationFailed listener) {
        mVerificationListener = listener;
    }

    public void startSetup(OnBillingSetupFinishedListener listener) {
        logDebug("Starting setup.");
        startAsyncSetup(listener);
    }

    protected void setupComplete() {
        mSetupDone = true;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    protected boolean isDisposed() {
        return mDisposed;
    }

    /**
     * Throws rather than returning false, so a subclass that calls it before setupComplete fails
     * at once, with the operation named in the message.
     */
    protected void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): billing is not set up.");
            throw new IllegalStateException("Billing is not set up. Can't perform operation: " + operation);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, String extraData) {
        // When the subclass reports the service unavailable, the failure goes to the purchase
        // listener with code -1000 and the sku instead of being thrown.
        if (checkServiceAvailable()) {
            // Every purchase launched here uses the item type "inapp".
            asyncLaunchPurchaseFlow(act, sku, "inapp", extraData);
        } else {
            logError("launchPurchaseFlow: billing service is not connected");
            purchaseFailed(-1000, sku);
        }
    }

    protected void purchaseFailed(int response, String sku) {
        // With no purchase listener set, the failure goes no further.
        if (mPurchaseListener != null) mPurchaseListener.onPurchaseFail(response, sku);
    }

    /**
     * Checks the purchase with the verification server on a thread of its own; the answer ends in
     * completeVerification or verificationFailed.
     */
    protected void startVerification(VerificationStreamWriter writer, Purchase purchase) {
        logDebug("Verifying " + purchase);
        // Each verification gets its own thread named BillingVerification, and the helper itself
        // is handed to the request.
        new Thread(new VerificationRequest(writer, purchase, this), "BillingVerification").start();
    }

    void completeVerification(Purchase purchase) {
        logDebug("Verified " + purchase);
        if (mPurchaseListener != null) mPurchaseListener.onPurchaseFinished(purchase);
    }

    void verificationFailed(int reason, Purchase purchase) {
        logError("Verification failed " + reason + " " + purchase);
        // The verification listener gets only the sku, or null when there is no purchase.
        if (mVerificationListener != null) mVerificationListener.onVerificationFailed(reason, purchase == null ? null : purchase.getSku());
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // A single purchase goes through the same hook as a batch, as a one-element list with only
        // the single-purchase listener set.
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void queryPurchases(String itemType) {
        asyncQueryPurchases();
    }

    public void querySkuDetails(String itemType, String sku, OnPurchaseDetails listener) {
        asyncQuerySkuDetails(itemType, sku, listener);
    }

    public void dispose() {
        // Clears the setup flag first, so checkSetupDone throws after disposal; mDisposed lets a
        // subclass tell a disposed helper from one not yet set up.
        mSetupDone = false;
        mDisposed = true;
        mContext = null;
        mPurchaseListener = null;
        mVerificationListener = null;
    }

    protected void logDebug(String msg) {
        Log.d(LOG_TAG, msg);
    }

    protected void logError(String msg) {
        Log.e(LOG_TAG, msg);
    }

    protected abstract void startAsyncSetup(OnBillingSetupFinishedListener listener);

    protected abstract boolean checkServiceAvailable();

    protected abstract void asyncLaunchPurchaseFlow(Activity act, String sku, String itemType, String extraData);

    protected abstract void consumeAsyncInternal(List<Purchase> purchases, OnConsumeFinishedListener singleListener,
            OnConsumeMultiFinishedListener multiListener);

    protected abstract void asyncQueryPurchases();

    protected abstract void asyncQuerySkuDetails(String itemType, String sku, OnPurchaseDetails listener);
}
