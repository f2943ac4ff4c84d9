package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

/**
 * Stand-in for Play services' API client: connected while a signed-in player is set.
 */
public class GoogleApiClient {
    private Player player;

    public synchronized boolean isConnected() {
        return player != null;
    }

    public synchronized void connect(Player player) {
        this.player = player;
    }

    public synchronized void disconnect() {
        player = null;
    }

    /**
     * The signed-in player; null while not connected.
     */
    public synchronized Player getPlayer() {
        return player;
    }
}
