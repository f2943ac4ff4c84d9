/*
 * Calls here only log, where the DevToDev SDK reports sessions, payments and events to its
 * servers.
 */
package com.devtodev.core;

import android.content.Context;
import android.util.Log;

import com.devtodev.core.data.consts.SocialNetwork;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;

import java.util.HashMap;

/**
 * Stand-in for DevToDev analytics: keeps the keys that init is given and logs each session and
 * event.
 */
public class DevToDev {
    private static final String TAG = "DevToDev";
    private static String appKey;
    private static String appSecret;

    public static synchronized void init(Context context, String key, String secret) {
        appKey = key;
        appSecret = secret;
        Log.i(TAG, "init " + key);
    }

    public static void startSession() {
        Log.i(TAG, "session started");
    }

    public static void endSession() {
        Log.i(TAG, "session ended");
    }

    public static void realPayment(String orderId, float price, String productName, String currency) {
        Log.i(TAG, "real payment " + orderId + " " + price + " " + productName + " " + currency);
    }

    public static void levelUp(int level, HashMap<String, Integer> resources) {
        Log.i(TAG, "level up " + level + " " + resources);
    }

    public static void socialNetworkConnect(SocialNetwork network) {
        Log.i(TAG, "social network " + network);
    }

    public static void inAppPurchase(String name, String type, int amount, int price, String currency) {
        Log.i(TAG, "purchase " + name + " " + type + " " + amount + " " + price + " " + currency);
    }

    public static void customEvent(String name) {
        Log.i(TAG, "event " + name);
    }

    /**
     * Only the name is logged; nothing of params is read.
     */
    public static void customEvent(String name, CustomEventParams params) {
        Log.i(TAG, "event " + name + " with params");
    }
}
