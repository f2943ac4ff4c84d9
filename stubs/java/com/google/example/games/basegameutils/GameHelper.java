/*
 * Sign-in here is only a screen started for RC_SIGN_IN whose result names the player, and nothing
 * reaches Play services.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

/**
 * Stand-in for Play games' GameHelper. The user's sign-in starts the sign-in screen for result
 * (RC_SIGN_IN); its result, handed to onActivityResult, decides: OK naming a player connects the
 * client and the listener hears onSignInSucceeded, any other result onSignInFailed. Stopping
 * disconnects.
 */
public class GameHelper {
    private static final String TAG = "GameHelper";
    public static final int RC_SIGN_IN = 9001;
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.games.PLAYER_ID";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.games.DISPLAY_NAME";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private Activity activity;
    private final int clients;
    private boolean debugLog;
    private GameHelperListener listener;
    private GoogleApiClient client;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
        this.clients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
        client = new GoogleApiClient();
        log("setup, clients " + clients);
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client != null && client.isConnected();
    }

    /**
     * This only remembers the activity, whereas the library's GameHelper also connects the client
     * here when connect-on-start is enabled.
     */
    public void onStart(Activity activity) {
        this.activity = activity;
        log("onStart");
    }

    public void onStop() {
        log("onStop");
        disconnect();
    }

    /**
     * This always starts the sign-in screen, whereas the library's GameHelper reports success at
     * once when already connected and otherwise connects the client.
     */
    public void beginUserInitiatedSignIn() {
        log("beginUserInitiatedSignIn");
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), RC_SIGN_IN);
    }

    public void onActivityResult(int request, int response, Intent data) {
        if (request != RC_SIGN_IN) {
            return;
        }
        String playerId = data == null ? null : data.getStringExtra(EXTRA_PLAYER_ID);
        if (response == Activity.RESULT_OK && playerId != null) {
            client.connect(new Player(playerId, data.getStringExtra(EXTRA_DISPLAY_NAME)));
            log("signed in as " + playerId);
            listener.onSignInSucceeded();
        } else {
            log("sign-in failed, result " + response);
            listener.onSignInFailed();
        }
    }

    public void disconnect() {
        client.disconnect();
        log("disconnected");
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
