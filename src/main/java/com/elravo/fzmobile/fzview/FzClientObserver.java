package com.elravo.fzmobile.fzview;

/**
 * Hears the events that the page raises (fzclient_loaded, fzclient_ready, confirmation names).
 */
public interface FzClientObserver {

    void onJsEvent(String eventName);
}
