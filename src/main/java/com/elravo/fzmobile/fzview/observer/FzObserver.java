package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;

import org.json.JSONArray;

/**
 * What the game hears from the Funzay view.
 */
public interface FzObserver {

    void onFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector connector);

    void onGameCall(String methodName, JSONArray params, GameCallCallback gameCallCallback);

    void onNotification(FzNotification notification);

    void onUserReward(String currency, int amount);

    /** The forum covers the game. */
    void onShow();

    /** The forum was left. */
    void onHide();
}
