/*
 * Keeps unlocks, step counts and best scores in memory on the client's player; a call made while
 * not connected is logged and dropped, where Play games throws IllegalStateException.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play games' API: achievements and scores given while the client is connected are
 * kept for its player and logged, others are dropped with a warning; the screens come back as
 * intents whose action names them.
 */
public final class Games {
    private static final String TAG = "Games";
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    private static Player player(GoogleApiClient client, String call) {
        Player player = client.getPlayer();
        if (player == null) {
            Log.w(TAG, "not connected, dropped: " + call);
        }
        return player;
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            Player player = player(client, "unlock " + id);
            if (player != null) {
                synchronized (player) {
                    player.unlocked.add(id);
                }
                Log.i(TAG, "unlock " + id);
            }
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Player player = player(client, "increment " + id);
            if (player != null) {
                synchronized (player) {
                    Integer before = player.steps.get(id);
                    // Steps add up without limit, unlike Play games, which stops at the
                    // achievement's total.
                    player.steps.put(id, (before == null ? 0 : before) + numSteps);
                }
                Log.i(TAG, "increment " + id + " by " + numSteps);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_VIEW_ACHIEVEMENTS);
        }
    }

    public static final class Leaderboards {
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Player player = player(client, "score " + leaderboardId);
            if (player != null) {
                synchronized (player) {
                    Long best = player.scores.get(leaderboardId);
                    player.scores.put(leaderboardId, best == null ? score : Math.max(best, score));
                }
                Log.i(TAG, "score " + leaderboardId + " " + score);
            }
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_VIEW_LEADERBOARD_SCORES).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_VIEW_LEADERBOARDS);
        }
    }

    public static final class Players {
        public static String getCurrentPlayerId(GoogleApiClient client) {
            Player player = client.getPlayer();
            return player == null ? null : player.getPlayerId();
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.getPlayer();
        }
    }
}
