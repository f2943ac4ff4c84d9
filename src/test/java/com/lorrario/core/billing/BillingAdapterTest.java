/*
 * Exercises BillingAdapter on the game's thread against a Store binder bound to the Play billing
 * intent and a VerificationServer built with the public half of a key generated once per class.
 * Store signs the purchase data it returns with the private half, so genuine purchases verify,
 * while a signature over altered JSON fails. Helpers run adapter calls on a single-thread executor
 * with a 5 s timeout. Other helpers wait on log lines or game output while idling the main looper,
 * or feed buy results to Main's onActivityResult under Billing.REQUEST_CODE.
 */
package com.lorrario.core.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.beldetix.hero.GameOutput;
import com.beldetix.hero.Main;
import com.lorrario.googleadapter.billing.Billing;
import com.lorrario.server.VerificationServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * BillingAdapter as the game builds and calls it (on its own thread) on a running Main, with the
 * Play billing behind it and the verification server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAdapterTest {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * One key pair is shared by Store and server, so signatures made with it verify there.
     */
    private static final KeyPair STORE_KEY = storeKey();

    /** A Play Store that sells: signs its purchases and keeps what it is asked. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Only these two SKUs can be bought; any other gets response 4.
         */
        static final List<String> SKUS = List.of("gems", "coins");
        final List<String> owned = new CopyOnWriteArrayList<>();
        final List<String> consumed = new CopyOnWriteArrayList<>();
        /**
         * Defaults to 0; a test sets another value to make consumption fail.
         */
        int consumeResult;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Returns 0 only for API version 3 with type "inapp", and 3 for anything else.
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle answer = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            // Builds one detail JSON per requested id, each with the same price.
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$0.99\"}");
            }
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            if (!SKUS.contains(sku)) {
                answer.putInt("RESPONSE_CODE", 4); // item unavailable
                return answer;
            }
            Context context = RuntimeEnvironment.getApplication();
            Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", payload);
            answer.putInt("RESPONSE_CODE", 0);
            // Starting this PendingIntent records the purchase intent, with its sku and payload,
            // as the next started activity, which waitForBuyIntent reads.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (String json : owned) {
                // The regex pulls the productId out of each owned JSON; signatures are computed
                // fresh from the same JSON, so they always match it.
                skus.add(json.replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
                data.add(json);
                signatures.add(sign(json, STORE_KEY.getPrivate()));
            }
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Every token asked for is recorded whatever the result, so tests can check
            // consumption even when it fails.
            consumed.add(purchaseToken);
            return consumeResult;
        }
    }

    private final GameOutput gameOutput = new GameOutput();
    private VerificationServer server;
    private ActivityController<Main> controller;
    private final ExecutorService game = Executors.newSingleThreadExecutor();
    private BillingAdapter adapter;

    @Before
    public void startMain() throws Exception {
        gameOutput.start();
        server = new VerificationServer(STORE_KEY.getPublic());
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    @After
    public void stopMain() throws Exception {
        if (adapter != null) onGame(() -> adapter.dispose());
        controller.pause().stop().destroy();
        game.shutdownNow();
        server.close();
        gameOutput.stop();
    }

    /**
     * 1024-bit RSA; the checked exceptions are rethrown unchecked, so the static initialiser can
     * use this.
     */
    private static KeyPair storeKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and returns standard Base64.
     */
    static String sign(String data, PrivateKey key) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Values are concatenated without escaping, so they must not contain quotes or backslashes.
     */
    static String purchaseJson(String orderId, String sku, String payload, String token) {
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.beldetix.hero\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * The package manager must know the component and its intent filter for the bind intent to
     * resolve; the last call makes binding it return this Store. Without registering, setup fails.
     */
    private static void register(Store store) {
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        Intent bind = new Intent(BIND).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
    }

    /** Runs a call on the game's thread, as the game makes it. */
    private int onGame(Runnable call) throws Exception {
        // submit(call, 0) gives callers an int result; the 5 s timeout keeps a stuck call from
        // hanging the test.
        return game.submit(call, 0).get(5, TimeUnit.SECONDS);
    }

    private int purchaseItem(String sku) throws Exception {
        // The payload "level7" is what the purchase JSON in the tests carries back; signing a
        // changed payload breaks verification.
        return game.submit(() -> adapter.purchaseItem(sku, "level7")).get(5, TimeUnit.SECONDS);
    }

    /** Builds the adapter and initialises it as the game does, and waits for the setup result. */
    private void startBilling() throws Exception {
        onGame(() -> {
            adapter = new BillingAdapter();
            // The device id is passed on to the server, as the owned-purchase test checks through
            // deviceIds().
            adapter.init(server.url(), "device-42");
        });
        // Setup completes asynchronously; the "setup result" log line marks its end.
        waitFor(() -> logged("setup result"));
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean logged(String text) {
        // Matches any log message containing the text; null messages are skipped.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    private String game() {
        return gameOutput.captured();
    }

    private void waitForGame(String line) {
        waitFor(() -> game().contains("libhero: " + line));
    }

    private void buyResult(int resultCode, int responseCode, String json, String signature) {
        Intent data = new Intent().putExtra("RESPONSE_CODE", responseCode);
        // Purchase data and signature are added only when json is given, as for cancelled or
        // failed buys.
        if (json != null) data.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(controller.get()).callOnActivityResult(Billing.REQUEST_CODE, resultCode, data);
    }

    /** Waits for the next started activity: the store's buy intent. */
    private Intent waitForBuyIntent() {
        Intent[] started = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void withoutBillingServiceNothingCanBeBought() throws Exception {
        startBilling();
        // the adapter drops its billing on the billing thread, after logging the result
        java.lang.reflect.Field billing = BillingAdapter.class.getDeclaredField("billing");
        billing.setAccessible(true);
        waitFor(() -> {
            try {
                return billing.get(adapter) == null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(logged("setup result 3"));
        assertFalse(adapter.isBillingSupported());
        // With no billing service, purchaseItem returns 6 instead of starting a buy.
        assertEquals(6, purchaseItem("gems"));
    }

    @Test
    public void ownedPurchasesAreVerifiedConsumedAndReachTheGame() throws Exception {
        Store store = new Store();
        store.owned.add(purchaseJson("GPA.owned", "coins", "old", "tok-owned"));
        register(store);

        startBilling();

        assertTrue(adapter.isBillingSupported());
        // The already-owned purchase is verified, consumed by its token and reported with its own
        // payload, without any buy.
        waitForGame("BillingAdapter.purchaseFinished(coins, GPA.owned, old)");
        assertEquals(List.of("tok-owned"), store.consumed);
        assertEquals(List.of("device-42"), server.deviceIds());
    }

    @Test
    public void aPurchaseIsLaunchedOnceVerifiedConsumedAndReachesTheGame() throws Exception {
        Store store = new Store();
        register(store);
        startBilling();

        assertEquals(0, purchaseItem("gems"));
        // A second purchase while the first is still pending also returns 0, but only one buy
        // screen is started.
        assertEquals(0, purchaseItem("gems"));
        Intent buy = waitForBuyIntent();
        assertEquals("gems", buy.getStringExtra("sku"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String json = purchaseJson("GPA.1", "gems", "level7", "tok-1");
        buyResult(Activity.RESULT_OK, 0, json, sign(json, STORE_KEY.getPrivate()));

        waitForGame("BillingAdapter.purchaseFinished(gems, GPA.1, level7)");
        assertEquals(List.of("tok-1"), store.consumed);
    }

    @Test
    public void failedPurchasesReachTheGameWithTheirCodes() throws Exception {
        register(new Store());
        startBilling();

        // An unknown SKU fails straight away with the store's response 4.
        purchaseItem("ruby");
        waitForGame("BillingAdapter.purchaseFail(4, ruby)");

        purchaseItem("gems");
        waitForBuyIntent();
        // A cancelled result is reported as -1005 with an empty SKU.
        buyResult(Activity.RESULT_CANCELED, 1, null, null);
        waitForGame("BillingAdapter.purchaseFail(-1005, )");

        purchaseItem("gems");
        waitForBuyIntent();
        // An OK result carrying response 7 reports 7.
        buyResult(Activity.RESULT_OK, 7, null, null);
        waitForGame("BillingAdapter.purchaseFail(7, )");

        purchaseItem("gems");
        waitForBuyIntent();
        String json = purchaseJson("GPA.2", "gems", "level7", "tok-2");
        // The signature covers JSON with level9, so verification fails with -1003 and nothing is
        // reported as finished.
        buyResult(Activity.RESULT_OK, 0, json, sign(json.replace("level7", "level9"), STORE_KEY.getPrivate()));
        waitForGame("BillingAdapter.purchaseVerificationFailed(-1003, gems)");
        assertFalse(game().contains("purchaseFinished"));

        // a rejected purchase has ended: the next one starts the buy screen again
        purchaseItem("coins");
        assertEquals("coins", waitForBuyIntent().getStringExtra("sku"));
        json = purchaseJson("GPA.3", "coins", "level7", "tok-3");
        buyResult(Activity.RESULT_OK, 0, json, sign(json, STORE_KEY.getPrivate()));
        waitForGame("BillingAdapter.purchaseFinished(coins, GPA.3, level7)");
    }

    @Test
    public void aConsumeErrorIsNotReportedAsFinished() throws Exception {
        Store store = new Store();
        store.owned.add(purchaseJson("GPA.3", "coins", "old", "tok-3"));
        // Consumption now returns 8, so the owned purchase is logged as a consume error and never
        // reported as finished.
        store.consumeResult = 8;
        register(store);
        startBilling();

        waitFor(() -> logged("onConsumeFinished error 8"));
        assertEquals(List.of("tok-3"), store.consumed);
        assertFalse(game().contains("purchaseFinished"));
    }

    @Test
    public void responseDescriptionsCoverServiceAndHelperCodes() {
        // Descriptions take the form "code:text"; a code with no description gives "Unknown".
        assertEquals("7:Item Already Owned", Billing.getResponseDesc(7));
        assertEquals("9:Unknown", Billing.getResponseDesc(9));
        assertEquals("-1005:User cancelled", Billing.getResponseDesc(-1005));
        assertEquals("-1011:Unknown BILLING_ Helper Error", Billing.getResponseDesc(-1011));
    }

    @Test
    public void disposeUnbindsTheService() throws Exception {
        register(new Store());
        startBilling();

        onGame(() -> adapter.dispose());

        // Dispose unbinds exactly one connection, and afterwards purchaseItem returns 6 as it does
        // without billing.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(6, purchaseItem("gems"));
    }
}
