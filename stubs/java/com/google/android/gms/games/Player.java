package com.google.android.gms.games;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play games' player: its id and display name, and the achievements and best scores
 * that Games keeps for it.
 */
public class Player {
    private final String playerId;
    private final String displayName;
    final Set<String> unlocked = new HashSet<String>();
    final Map<String, Integer> steps = new HashMap<String, Integer>();
    final Map<String, Long> scores = new HashMap<String, Long>();

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
