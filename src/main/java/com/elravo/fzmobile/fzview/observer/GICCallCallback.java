package com.elravo.fzmobile.fzview.observer;

/**
 * Gets the page's result of a FzController.GICCall.
 */
public interface GICCallCallback {

    void callbackResult(String result);
}
