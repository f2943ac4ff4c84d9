package com.elravo.fzmobile.facebook;

/**
 * Answers the page's request for a Facebook token: a token, or the error that kept the game from getting one.
 */
public interface FacebookConnector {

    void connect(String token, Throwable error);
}
