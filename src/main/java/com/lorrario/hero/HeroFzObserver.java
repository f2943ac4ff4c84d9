/*
 * Handles callbacks from the Funzay view. Reward and show/hide events are forwarded to the native
 * methods on FunzayAdapter, game calls are only logged, notifications are ignored, and Facebook
 * token requests are answered with an error.
 */
package com.lorrario.hero;

import android.util.Log;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.fzview.observer.GameCallCallback;

import java.util.List;

import org.json.JSONArray;

public class HeroFzObserver implements FzObserver {

    @Override
    public void onFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector connector) {
        // Answers the connector with no token and an error, so the request finishes without a
        // Facebook login.
        connector.connect(null, new Error("Not implemented yet"));
    }

    @Override
    public void onGameCall(String methodName, JSONArray params, GameCallCallback gameCallCallback) {
        Log.i("FUNZAY", "onGameCall " + methodName);
    }

    @Override
    public void onNotification(FzNotification notification) {

    }

    @Override
    public void onUserReward(String currency, int amount) {
        Log.i("FUNZAY", "onUserReward " + amount + " " + currency);
        FunzayAdapter.giveBonus(currency, amount);
    }

    @Override
    public void onShow() {
        FunzayAdapter.stateChanged(true);
    }

    @Override
    public void onHide() {
        FunzayAdapter.stateChanged(false);
    }
}
