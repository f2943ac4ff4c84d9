/*
 * Passes each view event to the registered FzObservers in list order by calling the matching
 * method on each. The list comes from Observable, which is backed by a copy-on-write list. An
 * observer can therefore add or remove observers during a call without breaking the loop, and a
 * removal counts from the next event. A user leaving while the forum loads is reported as an
 * ordinary hide.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.FzNotification;

import java.util.List;

import org.json.JSONArray;

/**
 * The view's observers, told each event in turn.
 */
public class FzObserverList extends Observable<FzObserver> {

    public void notifyNotification(FzNotification notification) {
        for (FzObserver o : getObservers()) {
            o.onNotification(notification);
        }
    }

    /** The user left the forum while it was loading. */
    public void notifyProgressDismissed() {
        // Observers get onHide for a dismissed progress view as well, so each onShow from
        // showProgress has a matching close.
        notifyHide();
    }

    public void notifyShow() {
        for (FzObserver o : getObservers()) {
            o.onShow();
        }
    }

    public void notifyHide() {
        for (FzObserver o : getObservers()) {
            o.onHide();
        }
    }

    public void notifyUserReward(String currency, int amount) {
        for (FzObserver o : getObservers()) {
            o.onUserReward(currency, amount);
        }
    }

    public void notifyGameCall(String methodName, JSONArray params, GameCallCallback callback) {
        for (FzObserver o : getObservers()) {
            o.onGameCall(methodName, params, callback);
        }
    }

    public void notifyFacebookTokenRequested(String appId, List<String> permissions, FacebookConnector connector) {
        for (FzObserver o : getObservers()) {
            o.onFacebookTokenRequested(appId, permissions, connector);
        }
    }
}
