/*
 * Adapts Google Play in-app billing (API version 3) to the BillingHelper base by running every
 * service call on one private looper thread. The constructor starts that thread and waits for its
 * Handler, and each async entry point posts a Runnable to it, so setup, purchase, consume and
 * query work runs one task at a time, off the caller's thread. Setup binds to the Play billing
 * service, and the connection callback wraps the binder in GoogleBilling and stores it in
 * mBillingInterface, which every later operation checks for null. A purchase launches the
 * service's buy intent, and its outcome comes back through onActivityResult, which parses the
 * extras and starts verification. dispose quits the looper, unbinds the service and then calls the
 * base dispose.
 */
package com.lorrario.googleadapter.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.lorrario.core.billing.BillingException;
import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.billing.Purchase;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Billing extends BillingHelper {

    /**
     * Used by the direct Log.e and Log.wtf calls; other messages go through the base class's
     * logDebug and logError.
     */
    private final static String LOG_TAG = "com.beldetix.billing.google.Billing";
    /**
     * Keys of the Bundle and Intent extras exchanged with the billing service; they must match the
     * names the service uses exactly.
     */
    public final static String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    // Request code for purchase flow
    public static final int REQUEST_CODE = 15901;

    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; a null value is how every
     * operation detects a missing service.
     */
    private BillingInterface mBillingInterface;
    /**
     * Kept so dispose can unbind; left null when no service matched the intent or bindService
     * returned false, so dispose skips the unbind.
     */
    private ServiceConnection mServiceConn;
    /**
     * Item type of the latest launched purchase, read back in onActivityResult to build the
     * Purchase; launching a second purchase before the first result arrives overwrites it.
     */
    private String mPurchasingItemType;

    /**
     * Monitor for the handshake in which the constructor waits until the billing thread has
     * created its Handler.
     */
    private final Object looperLock = new Object();
    private Thread billingThread;
    /**
     * Written by the billing thread; dispose quits it, and it is cleared if the loop dies with an
     * exception.
     */
    private Looper looper;
    /**
     * Target of every posted task; it must exist before any async method is called, which is why
     * the constructor blocks.
     */
    private Handler handler;

    /**
     * Blocks the caller until the billing thread has prepared its Looper, so handler is non-null
     * by the time any post method runs.
     */
    public Billing(final Context context, final String[] skus) {
        super(context, skus);

        logDebug("create builling helper");

        // The thread prepares a Looper, publishes looper and handler, wakes the constructor, then
        // loops until quit.
        billingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                looper = Looper.myLooper();
                handler = new Handler(looper);

                // Notifying under the lock after handler is assigned lets the constructor's while
                // loop see the non-null handler even if this notify happens before it starts
                // waiting.
                synchronized (looperLock) {
                    looperLock.notify();
                }

                try {
                    // Blocks until dispose calls looper.quit; a RuntimeException thrown by any
                    // posted task escapes here and ends the thread.
                    Looper.loop();
                } catch (Exception ex){
                    Log.e(LOG_TAG, "looper error", ex);
                    // Cleared first so the dispose below does not call quit on the looper that has
                    // already stopped.
                    looper = null;
                    dispose();
                }
            }
        });
        billingThread.start();

        // wait until the looper is ready (the thread may have notified before this wait starts)
        try {
            // Waits in a loop on handler == null rather than a single wait, which also covers
            // spurious wakeups.
            synchronized (looperLock) {
                while (handler == null) looperLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void startAsyncSetup(final OnBillingSetupFinishedListener listener) {

        // Setup runs on the billing thread, so it queues behind any task already posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                internalStartSetup(listener);
            }
        });
    }

    /**
     * Protected factory that decides which BillingInterface wraps the service stub; the default
     * pairs it with the app's package name.
     */
    protected BillingInterface createBillingInterface(IInAppBillingService service){
        return new GoogleBilling(service, getContext().getPackageName());
    }

    /**
     * Builds the connection callback, checks that some service answers the billing bind intent,
     * then binds; code 3 (Billing Unavailable) is reported when no service matches or bindService
     * returns false.
     */
    private void internalStartSetup (final OnBillingSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Clearing the interface makes checkServiceAvailable() report false and makes
                // later calls fail with their null-service codes. The connection is kept, so
                // dispose still unbinds it.
                mBillingInterface = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // The interface is stored before the support check, so it stays non-null even when
                // the check reports an error.
                mBillingInterface = createBillingInterface(IInAppBillingService.Stub.asInterface(service));
                String packageName = getContext().getPackageName();
                try {
                    logDebug("Checking for in-app billing 3 support.");

                    // check for in-app billing v3 support
                    int response = mBillingInterface.isBillingSupported();
                    // A non-zero answer goes to the listener unchanged and setupComplete is not
                    // called, so isSetupDone stays false.
                    if (response != 0) {
                        if (listener != null) listener.onSetupFinished(response);
                        logDebug("Error checking for billing v3 support.");
                        return;
                    }
                    logDebug("In-app billing version 3 supported for " + packageName);

                    // Marked done before the listener hears 0, so a listener that starts a
                    // purchase straight away finds setup finished.
                    setupComplete();
                    logDebug("mSetupDone " + isSetupDone() + " " + Billing.this);
                } catch (RemoteException e) {
                    // -1001 maps to "Remote exception during initialization" in getResponseDesc.
                    if (listener != null) {
                        logDebug("RemoteException while setting up in-app billing.");
                        listener.onSetupFinished(-1001);
                    }
                    e.printStackTrace();
                    return;
                }
                if (listener != null) {
                    listener.onSetupFinished(0);
                }
            }
        };

        // The package is set so the intent is explicit, which bindService requires on Android 5.0
        // and later.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // queryIntentServices returns an empty list when Google Play is absent, so the bind is not
        // attempted.
        if (!getContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            // service available to handle that Intent
            if (!getContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
                // bindService returned false, so there is nothing to unbind later.
                mServiceConn = null;
                if (listener != null) listener.onSetupFinished(3);
            }
        } else {
            // no service available to handle that Intent
            mServiceConn = null;
            if (listener != null) {
                logDebug("Billing service unavailable on device.");
                listener.onSetupFinished(3);
            }
        }
    }

    @Override
    protected void asyncLaunchPurchaseFlow(final Activity act, final String sku, final String itemType, final String extraData) {
        // Queued on the billing thread like every other operation.
        handler.post(new Runnable() {
            @Override
            public void run() {
                internalPurchaseFlow(act, sku, itemType, extraData);
            }
        });
    }

    @Override
    protected boolean checkServiceAvailable() {
        // True only while the service binder is held; it does not say whether setup has finished.
        return mBillingInterface != null;
    }

    /**
     * Asks the service for a buy intent and starts it from act; every failure goes to
     * purchaseFailed with a code, and success only returns here, since the result arrives later in
     * onActivityResult.
     */
    private void internalPurchaseFlow(Activity act, String sku, String itemType, String extraData) {
        try {
            logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
            // -1000 is "Billing service unavailable".
            if (mBillingInterface == null || getContext() == null) {
                purchaseFailed(-1000, sku);
                Log.wtf(LOG_TAG, "launchPurchaseFlow mService " + mBillingInterface + " context " + getContext() + " disposed " + isDisposed());
            } else {
                Bundle buyIntentBundle = mBillingInterface.getBuyIntent(sku, extraData);
                // A null bundle is reported as -1002, "Bad response received".
                if (buyIntentBundle == null) {
                    purchaseFailed(-1002, sku);
                    return;
                }
                int response = getResponseCodeFromBundle(buyIntentBundle);
                if (response != 0) {
                    logError("Unable to buy item, Error response: " + getResponseDesc(response));
                    purchaseFailed(response, sku);
                } else {
                    // The PendingIntent under BUY_INTENT opens the Play purchase screen.
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    logDebug("Launching buy intent for " + sku);
                    // Stored before launching because onActivityResult needs the type and has no
                    // other way to get it.
                    mPurchasingItemType = itemType;
                    // The result goes to act's onActivityResult under REQUEST_CODE; the activity
                    // must pass it on to this class's onActivityResult.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
                }
            }
        } catch (IntentSender.SendIntentException e) {
            // -1004 is "Send intent failed".
            logError("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            purchaseFailed(-1004, sku);
        } catch (RemoteException e) {
            logError("RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            purchaseFailed(-1001, sku);
        }
    }

    /**
     * Consumes one purchase synchronously on the caller's thread and reports failure by throwing
     * BillingException whose result is a service code or one of the negative helper codes.
     */
    void consume(Purchase itemInfo) throws BillingException {
        checkSetupDone("consume");

        // Only "inapp" purchases can be consumed; any other type gets -1010, "Invalid consumption
        // attempt".
        if (!itemInfo.getItemType().equals("inapp")) {
            throw new BillingException(-1010, "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
        } else if (mBillingInterface == null) {
            throw new BillingException(-1001, "Billing is null while consuming. PurchaseInfo: " + itemInfo);
        } else {
            try {
                String token = itemInfo.getToken();
                String sku = itemInfo.getSku();
                // Null or empty token gives -1007, "Missing token", without calling the service.
                if (token == null || token.equals("")) {
                    logError("Can't consume " + sku + ". No token.");
                    throw new BillingException(-1007, "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
                } else {
                    logDebug("Consuming sku: " + sku + ", token: " + token);
                    int response = mBillingInterface.consumePurchase(token);

                    // A non-zero service code becomes the exception's result, e.g. 8 for "Item not
                    // owned".
                    if (response != 0) {
                        logDebug("Error consuming consuming sku " + sku + ". " + getResponseDesc(response));
                        throw new BillingException(response, "Error consuming sku " + sku);
                    } else {
                        logDebug("Successfully consumed sku: " + sku);
                    }
                }
            } catch (RemoteException e) {
                throw new BillingException(-1001, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
            }
        }
    }

    // Codes >= 0 are billing service responses, codes <= -1000 are helper errors
    public static String getResponseDesc(int code) {
        // Two tables indexed by code: 7 gives "7:Item Already Owned", -1003 gives index 3,
        // "-1003:Purchase signature verification failed", while 12 or -5 give "12:Unknown" or
        // "-5:Unknown".
        String[] billingMsgs = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
                .split("/");
        String[] helperMsgs = "-1000:Billing service unavailable/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt"
                .split("/");

        if (code <= -1000) {
            // Maps -1000 to 0, -1001 to 1 and so on; -1011 and below give index 11 or more and
            // fall to the "Unknown" helper message.
            int index = -1000 - code;
            if (index >= 0 && index < helperMsgs.length) return helperMsgs[index];
            else return String.valueOf(code) + ":Unknown BILLING_ Helper Error";
        } else if (code < 0 || code >= billingMsgs.length) {
            return String.valueOf(code) + ":Unknown";
        } else {
            return billingMsgs[code];
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead of Integer
    int getResponseCodeFromBundle(Bundle bundle) {
        // A missing RESPONSE_CODE is read as 0 (OK).
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            logDebug("Bundle with null response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            // A Long is narrowed to int, e.g. 7L becomes 7.
            return (int) ((Long) responseCode).longValue();
        } else {
            logError("Unexpected type for bundle response code.");
            logError(responseCode.getClass().getName());
            // Not a result code: thrown inside a posted task it escapes Looper.loop, whose catch
            // in the billing thread then disposes this helper.
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    // Workaround to bug where sometimes response codes come as Long instead of Integer
    int getResponseCodeFromIntent(Intent i) {
        // An Intent without extras is reported as -1002 rather than assumed OK.
        if (i.getExtras() == null) return -1002;

        Object responseCode = i.getExtras().get(RESPONSE_CODE);
        if (responseCode == null) {
            logError("Intent with no response code, assuming OK (known issue)");
            return 0;
        } else if (responseCode instanceof Integer) {
            return (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            logError("Unexpected type for intent response code.");
            logError(responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " + responseCode.getClass().getName());
        }
    }

    @Override
    protected void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // results.get(i) holds the outcome for purchases.get(i): 0 on success or the
                // BillingException result.
                List<Integer> results = new ArrayList<>();

                for (Purchase purchase : purchases) {
                    try {
                        // A failing purchase does not stop the batch; later purchases are still
                        // consumed.
                        consume(purchase);
                        results.add(0);
                    } catch (BillingException ex) {
                        results.add(ex.getResult());
                    } catch (IllegalStateException e) {
                        // An IllegalStateException ends the task at once and neither listener is
                        // called.
                        Log.wtf(LOG_TAG, e);
                        return;
                    }
                }

                // The single listener gets only the first purchase and its result.
                if (singleListener != null)
                    singleListener.onConsumeFinished(purchases.get(0), results.get(0));

                if (multiListener != null)
                    multiListener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    @Override
    public void dispose() {
        logDebug("Disposing.");

        // Looper.quit discards messages still queued, so tasks posted but not yet run never
        // execute.
        if (looper != null) looper.quit();
        billingThread = null;

        if (mServiceConn != null) {
            logDebug("Unbinding from service.");
            try {
                // Exceptions from unbindService are logged and swallowed so the rest of dispose
                // still runs.
                if (getContext() != null) getContext().unbindService(mServiceConn);
            } catch (Exception e){
                Log.wtf(LOG_TAG, "unbind service fails");
            }
            mServiceConn = null;
            // Cleared so checkServiceAvailable reports false after dispose.
            mBillingInterface = null;
        }

        // Runs last, after the thread is stopped and the service released.
        super.dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so an activity can forward all its results
        // here.
        if (requestCode != REQUEST_CODE) return;

        if (!isSetupDone()) {
            Log.wtf(LOG_TAG, "BillingHelper.onResult setup not done disposed " + isDisposed());
            // Without setup the result cannot be used and is reported as -1000 with no sku.
            purchaseFailed(-1000, null);
        } else if (data == null) {
            logError("Null data in BILLING_ activity result.");
            int response = -1002;
            purchaseFailed(response, null);
        } else {
            int responseCode = getResponseCodeFromIntent(data);
            // resultCode -1 is Activity.RESULT_OK; success needs it together with a service
            // response of 0.
            if (resultCode == -1 && responseCode == 0) {
                String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                logDebug("Successful resultcode from purchase activity.");
                logDebug("Purchase data: " + purchaseData);
                logDebug("Data signature: " + dataSignature);
                logDebug("Extras: " + data.getExtras());
                logDebug("Expected item type: " + mPurchasingItemType);

                if (purchaseData != null && dataSignature != null) {
                    Purchase purchase = null;
                    try {
                        // A JSONException leaves purchase null, and that null is still passed to
                        // startVerification.
                        purchase = new PurchaseBuilder(mPurchasingItemType, purchaseData, dataSignature).build();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Verification receives the raw data and signature alongside the parsed
                    // purchase.
                    startVerification(new VerificationWriter(purchaseData, dataSignature), purchase);
                } else {
                    logError("BUG: either purchaseData or dataSignature is null.");
                    logDebug("Extras: " + data.getExtras().toString());
                    // -1008 is "Unknown error".
                    int response = -1008;
                    purchaseFailed(response, null);
                }
            } else if (resultCode == -1) {
                logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
                int response = responseCode;
                purchaseFailed(response, null);
            } else if (resultCode == 0) {
                logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
                int response = -1005;
                purchaseFailed(response, null);
            } else {
                logError("Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + getResponseDesc(responseCode));
                // Any other result code becomes -1006, "Unknown purchase response".
                int response = -1006;
                purchaseFailed(response, null);
            }
        }
    }

    @Override
    protected void asyncQueryPurchases() {
        // Has no listener: owned purchases surface only through startVerification, and
        // RemoteException or JSONException is printed and dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mBillingInterface == null) {
                    logError("mBillingInterface is null in asyncQueryPurchases");
                } else {
                    try {
                        internalQueryPurchases();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Pages through owned purchases with the continuation token, starting each one's verification;
     * a null bundle or a missing list key ends the query early.
     */
    private void internalQueryPurchases() throws RemoteException, JSONException {
        // Only "inapp" items are queried, matching the type GoogleBilling.getPurchases sends.
        String itemType = "inapp"; // The type of items to get.

        // Get the package name.
        String packageName = getContext().getPackageName();

        logDebug("Package name: " + packageName);

        // Get owned items and check for purchase verification, if we got some.
        String continueToken = null;
        // The first request passes a null token to get the first page.
        do {
            logDebug("Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems = mBillingInterface.getPurchases(continueToken);

            if (ownedItems == null) {
                logDebug("getPurchases() failed: service returns wrong value");
                return;
            }

            int response = getResponseCodeFromBundle(ownedItems);
            logDebug("Owned items response: " + String.valueOf(response));

            // A non-zero response is only logged; the page is still processed if its lists are
            // present.
            if (response != 0) logDebug("getPurchases() failed: " + getResponseDesc(response));

            // All three lists are needed; one missing key stops paging, keeping purchases from
            // earlier pages already sent to verification.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) ||
                    !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
                    !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                logError("Bundle returned from getPurchases() doesn't contain required fields.");
                return;
            }

            // Each data block is represented by a pair: data, signature
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            // The signature at index i belongs to the purchase data at the same index.
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A JSONException here aborts the whole query, leaving later items unverified.
                Purchase purchase = new PurchaseBuilder(itemType, purchaseData, signature).build();

                startVerification(new VerificationWriter(purchaseData, signature), purchase);
            }

            // if continuationToken != null, call getPurchases again and pass in the token to retrieve more items
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            // Paging stops when the token is null or empty.
            logDebug("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));
    }

    /**
     * RemoteException and JSONException are printed, and the listener gets null for them.
     */
    @Override
    protected void asyncQuerySkuDetails(final String itemType, final String sku, final OnPurchaseDetails listener) {
        // Every failure inside the query, as well as every non-exception failure below, reaches
        // the listener as null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    internalQuerySkuDetails(itemType, sku, listener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    if (listener != null) listener.onPurchaseDetails(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) listener.onPurchaseDetails(null);
                }
            }
        });
    }

    /**
     * Asks for details of one sku and passes the listener the first entry of the returned list
     * built into details, or null for a missing service, null bundle, missing list or empty list.
     */
    private void internalQuerySkuDetails(String itemType, String sku, OnPurchaseDetails listener) throws RemoteException, JSONException {
        logDebug("Querying SKU details.");

        if (mBillingInterface == null) {
            logError("mBillingInterface is null in internalQuerySkuDetails");
            if (listener != null) listener.onPurchaseDetails(null);
        } else {
            // create a list of skus
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(sku);

            Bundle skuDetails = mBillingInterface.getSkuDetails(skuList);
            if (skuDetails == null) {
                logError("getSkuDetails() returned a null bundle");
                if (listener != null) listener.onPurchaseDetails(null);
            } else {
                // Without the details list, a non-zero response and a 0 response both end with
                // null; the code only changes the log.
                if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    // There was a problem getting the details
                    // for the SKU from Google Play
                    int response = getResponseCodeFromBundle(skuDetails);

                    if (response != 0) {
                        logDebug("getSkuDetails() failed: " + getResponseDesc(response));
                        if (listener != null) listener.onPurchaseDetails(null);
                    } else {
                        logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
                        if (listener != null) listener.onPurchaseDetails(null);
                    }
                    return;
                }

                ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

                // An empty list means the service had no details for this sku.
                if (responseList == null || responseList.size() <= 0) {
                    Log.d("BILLING", "getSkuDetails() empty list or null");
                    if (listener != null) listener.onPurchaseDetails(null);
                } else {
                    // Only the first entry is used, as exactly one sku was requested.
                    if (listener != null) listener.onPurchaseDetails(
                            new SkuDetailsBuilder(responseList.get(0)).build()
                    );
                }
            }
        }
    }

    /**
     * Forwards each call to the AIDL stub, adding API version 3, the app package name and item
     * type "inapp" to every request.
     */
    private class GoogleBilling implements BillingInterface {
        private final IInAppBillingService mService;
        private final String packageName;
        private final static int API_VERSION = 3;

        GoogleBilling(IInAppBillingService service, String packageName){
            this.packageName = packageName;
            this.mService = service;
        }

        @Override
        public int isBillingSupported() throws RemoteException {
            return mService.isBillingSupported(API_VERSION, packageName, "inapp");
        }

        @Override
        public Bundle getBuyIntent(String sku, String extraData) throws RemoteException {
            return mService.getBuyIntent(API_VERSION, packageName, sku, "inapp", extraData);
        }

        @Override
        public int consumePurchase(String token) throws RemoteException {
            return mService.consumePurchase(API_VERSION, packageName, token);
        }

        @Override
        public Bundle getPurchases(String continueToken) throws RemoteException {
            return mService.getPurchases(API_VERSION, packageName, "inapp", continueToken);
        }

        @Override
        public Bundle getSkuDetails(ArrayList<String> skuList) throws RemoteException {
            // The service reads the requested skus from the Bundle under ITEM_ID_LIST.
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
            return mService.getSkuDetails(API_VERSION, packageName, "inapp", querySkus);
        }
    }
}
