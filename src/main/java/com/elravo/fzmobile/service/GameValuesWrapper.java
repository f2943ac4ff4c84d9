/*
 * Passes every GameValuesProvider query straight to the provider it was built with, adding no
 * caching, checks or defaults. Each call returns whatever the wrapped provider returns at that
 * moment.
 */
package com.elravo.fzmobile.service;

import java.net.URI;

/**
 * The game's values as the SDK holds them after init.
 */
public class GameValuesWrapper implements GameValuesProvider {

    /**
     * Never replaced after construction, so the wrapper answers for the same provider for its
     * whole life.
     */
    private final GameValuesProvider values;

    public GameValuesWrapper(GameValuesProvider values) {
        this.values = values;
    }

    @Override
    public String getConsumerKey() {
        return values.getConsumerKey();
    }

    @Override
    public String getConsumerSecret() {
        return values.getConsumerSecret();
    }

    @Override
    public String getGameVersion() {
        return values.getGameVersion();
    }

    @Override
    public String getPlayerLevel() {
        return values.getPlayerLevel();
    }

    @Override
    public String getSupportId() {
        return values.getSupportId();
    }

    @Override
    public boolean isGcmEnabled() {
        return values.isGcmEnabled();
    }

    @Override
    public URI getHost() {
        return values.getHost();
    }

    @Override
    public String getCustomGcmSenderID() {
        return values.getCustomGcmSenderID();
    }
}
