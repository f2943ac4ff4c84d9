package com.google.android.gms.games;

/**
 * Stand-in for Play games' result codes of its screens.
 */
public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
