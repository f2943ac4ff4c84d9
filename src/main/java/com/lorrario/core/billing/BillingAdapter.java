/*
 * Bridges a platform billing helper to native callbacks. init stores the verification url and
 * device id, gets a helper from the main activity and starts setup; on setup success the helper is
 * registered as an activity listener and queries owned in-app purchases. A purchase launched by
 * purchaseItem comes back through onPurchaseFinished and is consumed. On consume result 0 it is
 * reported to native code through purchaseFinished, then its sku details are queried. Failures and
 * failed verifications clear the in-progress flag and go to the matching native methods.
 */
package com.lorrario.core.billing;

import android.util.Log;

import com.lorrario.core.MainActivity;

public class BillingAdapter implements BillingHelper.OnPurchaseFinishedListener, BillingHelper.OnVerificationFailed,
    BillingHelper.OnConsumeFinishedListener, BillingHelper.OnBillingSetupFinishedListener {

    private static final String LOG_TAG = "com.beldetix.billing.BillingAdapter";

    private BillingHelper billing;

    /**
     * Stays -1 until onSetupFinished stores a result, and only 0 counts as supported, so
     * isBillingSupported is false before setup ends.
     */
    private int billingSetupResult = -1;
    /**
     * Set when a flow is launched and cleared by the finish, fail and verification-failure
     * callbacks; while it is true, purchaseItem launches nothing.
     */
    private boolean purchaseStarted;

    public BillingAdapter() {
    }

    private BillingHelper verifyBilling(BillingHelper billing) throws BillingException {
        return billing;
    }

    private BillingHelper createBilling() {
        // Stays null if the activity call or verification throws, and init then logs and skips
        // listener setup.
        BillingHelper billing = null;
        try {
            // the activity builds the billing of its platform
            billing = MainActivity.getInstance().createBilling(null);
            billing = verifyBilling(billing);
        } catch (Throwable e) {
            // return null below
        }
        return billing;
    }

    public void init(String url, String deviceId) {
        // Runs before the helper is built because verification requests read the url and device id
        // from these static fields when they run.
        VerificationRequest.setupStatic(url, deviceId);
        billing = createBilling();


        if (billing == null) {
            Log.e(LOG_TAG, "Can't create billing object");
        } else {
            billing.setPurchaseListener(this);
            billing.setVerificationListener(this);
            // The result of setup arrives later in onSetupFinished, which decides whether the
            // helper is kept.
            billing.startSetup(this);
        }
    }

    /**
     * Native code is not told here; delivery waits for onConsumeFinished, so an item is reported
     * only after its consume succeeds.
     */
    public void onPurchaseFinished(Purchase purchase) {
        Log.i(LOG_TAG, "purchase finished " + purchase);
        purchaseStarted = false;
        // every finished purchase is consumed right away
        billing.consumeAsync(purchase, this);
    }

    @Override
    public void onPurchaseFail(int response, String sku) {
        purchaseStarted = false;
        Log.e(LOG_TAG, "purchase fail " + response);
        // A null sku becomes an empty string before it reaches native code.
        purchaseFail(response, sku == null ? "" : sku);
    }

    @Override
    public void onVerificationFailed(int reason, String str) {
        purchaseStarted = false;
        purchaseVerificationFailed(reason, str);
    }

    @Override
    public void onConsumeFinished(Purchase purchase, int result) {
        // Only result 0 delivers the item; any other result is only logged, and native code never
        // hears of that purchase.
        if (result == 0) {
            Log.i(LOG_TAG, "onConsumeFinished success");
            purchaseFinished(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload());
            final Purchase gaPurchase = purchase;
            
            BillingHelper.OnPurchaseDetails  purchaseDetailsListener = new BillingHelper.OnPurchaseDetails() {
                @Override
                public void onPurchaseDetails(SkuDetails details) {
                    if (details != null) {
                        notifyGAAboutPurchase(gaPurchase, details);
                    }
                }
            };
            
            // Looks up details for the same in-app sku; the listener skips the notify call when
            // the details come back null.
            billing.querySkuDetails("inapp", purchase.getSku(), purchaseDetailsListener);
        } else {
            Log.e(LOG_TAG, "onConsumeFinished error " + result);
        }
    }



    public void notifyGAAboutPurchase(Purchase purchase, SkuDetails details) {

    }

    /**
     * Returns 6 when there is no helper, because creation or setup failed. Otherwise it returns 0,
     * even when a flow is already in progress and nothing new is launched.
     */
    public int purchaseItem(String name, String data) {
        Log.d(LOG_TAG, "purchaseStarted: " + purchaseStarted);
        if (billing == null) {
            return 6;
        }
        if (!purchaseStarted) { // we call launch flow only when no other purchase in progress
            purchaseStarted = true;
            billing.launchPurchaseFlow(MainActivity.getInstance(), name, data);
        }
        return 0;
    }

    public void onSetupFinished(int result) {
        Log.i(LOG_TAG, "setup result " + result);
        billingSetupResult = result;
        // On failure the helper is disposed and nulled, so later purchaseItem calls return 6.
        if (result == 0 && billing != null) {
            MainActivity.addActivityListener(billing);
            billing.queryPurchases("inapp");
        } else {
            Log.e(LOG_TAG, "onSetupFinished failed");
            if (billing != null) {
                billing.dispose();
                billing = null;
            }
        }
    }

    public boolean isBillingSupported() {
        return billingSetupResult == 0;
    }

    public void dispose() {
        if (billing != null) {
            // Removes the listener that setup success added before disposing; a second dispose
            // call does nothing because billing is nulled.
            MainActivity.removeActivityListener(billing);
            Log.i(LOG_TAG, "dispose adapter");
            billing.dispose();

            billing = null;
        }
    }

    /**
     * Send a verified purchase to the native layer of the app. This should
     * perform whatever action is necessary to deliver or unlock the item.
     * 
     * @param identifier
     *            name of the item that was purchased
     * @param orderId
     *            order id of the purchase
     * @param payload
     *            extra data we associated with this purchase
     */
    public native void purchaseFinished(String identifier, String orderId, String payload);

    /**
     * Transaction failed
     */
    public native void purchaseFail(int response, String payload);

    /**
     * Transaction failed verification
     */
    public native void purchaseVerificationFailed(int reason, String data);
}
