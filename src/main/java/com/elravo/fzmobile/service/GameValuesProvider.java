package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * What the game gives the Funzay SDK at init.
 */
public interface GameValuesProvider {

    String getConsumerKey();

    String getConsumerSecret();

    String getGameVersion();

    String getPlayerLevel();

    String getSupportId();

    boolean isGcmEnabled();

    URI getHost();

    /**
     * @return the game's own push sender id, or null for the SDK's.
     */
    String getCustomGcmSenderID();
}
