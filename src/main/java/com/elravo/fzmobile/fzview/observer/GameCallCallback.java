package com.elravo.fzmobile.fzview.observer;

/**
 * Answers the page's game call with the game's result.
 */
public interface GameCallCallback {

    void callbackResult(String result);
}
