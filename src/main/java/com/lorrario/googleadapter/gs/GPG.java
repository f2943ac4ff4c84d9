/*
 * Connects the game's service interface to Google Play Games through a GameHelper. The constructor
 * creates the helper, sets it up with this object as its sign-in listener, registers with the main
 * activity's lifecycle listeners and starts the helper at once. initialize reports
 * SERVICE_CONNECTED right away if the API client is already connected. Otherwise it starts a user
 * sign-in and reports INITIALIZING, and onSignInSucceeded or onSignInFailed later delivers the
 * final result to the same ServiceListener. The achievement, leaderboard and screen calls do
 * nothing unless the API client exists and is connected.
 */
package com.lorrario.googleadapter.gs;

import android.content.Intent;
import android.util.Log;

import com.lorrario.core.ActivityListener;
import com.lorrario.core.MainActivity;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;
import com.lorrario.core.gs.ServiceListener;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;

public class GPG extends ActivityListener implements
        GameHelper.GameHelperListener,
        Service {
    private static final String TAG = "GPG";

    /**
     * Request codes passed to startActivityForResult, so that onActivityResult can recognise
     * results coming back from the achievements and leaderboards screens.
     */
    private static int REQUEST_ACHIEVEMENTS = 11111;
    private static int REQUEST_LEADERBOARDS = 22222;

    /**
     * Receives every initialization result. deInitialize sets it to null, and both sign-in
     * callbacks check for null before reporting.
     */
    private ServiceListener _listener = null;

    private GameHelper googlePlayGameServices;

    public GPG(ServiceListener listener) {
        Log.v(TAG, "s3eGooglePlayGames");
        _listener = listener;
        // GetActivity returns null when no MainActivity instance exists, and that value is handed
        // to the helper as it is.
        googlePlayGameServices = new GameHelper(GetActivity(), 3);

        googlePlayGameServices.enableDebugLog(true);
        // setup comes before onStart below, so the helper already has this listener when it begins
        // connecting.
        googlePlayGameServices.setup(this);

        //register this class to the activity life-cycle.
        MainActivity.addActivityListener(this);
        // Starts the helper here instead of waiting for a lifecycle callback, so a connection
        // attempt begins as soon as the service is built. deInitialize calls the matching onStop.
        googlePlayGameServices.onStart(GetActivity());
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // Every result goes to the helper first, since it handles the results of its own sign-in
        // resolution. The check below only adds handling for the two Games screens.
        googlePlayGameServices.onActivityResult(request, response, data);

        // A reconnect-required response from either Games screen means the client session has to
        // be set up again, so the helper is disconnected and isSignedIn reflects that.
        if ((request == REQUEST_ACHIEVEMENTS || request == REQUEST_LEADERBOARDS) && response == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            googlePlayGameServices.disconnect();
        }
    }

    @Override
    public int initialize() {
        Log.v(TAG, "s3eGPGInitialize called");

        if (googlePlayGameServices.getApiClient().isConnected()) {
            _listener.onInitialized(GameServices.GSInitializationResult.SERVICE_CONNECTED, null);
        } else {
            googlePlayGameServices.beginUserInitiatedSignIn();
            _listener.onInitialized(GameServices.GSInitializationResult.INITIALIZING, null);
        }

        // Always returns 0. The actual outcome reaches the caller only through the listener.
        return 0;
    }

    /**
     * Returns the shared MainActivity instance, or logs and returns null when there is none.
     */
    private MainActivity GetActivity() {
        MainActivity act = null;
        if (MainActivity.getInstance() == null) {
            Log.v(TAG, "ERROR: see earlier error or com.beldetix.hero.MainActivity doesn't exist");
        } else {
            act = MainActivity.getInstance();
        }
        return act;
    }

    @Override
    public void deInitialize() {
        Log.v(TAG, "s3eGPGDeInitialize called");

        // Cleared first so that sign-in callbacks arriving during or after shutdown are skipped.
        _listener = null;

        // Undoes the constructor's registration so activity results stop reaching this object,
        // then stops the helper to mirror its onStart.
        MainActivity.removeActivityListener(this);
        googlePlayGameServices.onStop();
    }

    @Override
    public void unlockAchievement(String achievementID) {
        Log.v(TAG, "s3eGPGUnlockAchievement called on " + achievementID);

        if (googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected()) {
            // The unlock is sent without waiting for a result. When the client is not connected,
            // the unlock is dropped, not queued.
            Games.Achievements.unlock(googlePlayGameServices.getApiClient(), achievementID);
        }

    }

    @Override
    public void unlockIncrementalAchievement(String achievementID, int numStepsToIncrement, int currentSteps, int totalSteps){
        Log.v(TAG, "s3eGPGUnlockIncrementalAchievement called on " + achievementID);
        if (googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected()) {
            // Only numStepsToIncrement is sent to the service, so for example 3 advances the
            // achievement by three steps. The call is dropped when the client is not connected.
            Games.Achievements.increment(googlePlayGameServices.getApiClient(),achievementID,numStepsToIncrement);
        }
    }

    @Override
    public void showAchievementsUI() {
        Log.v(TAG, "s3eGPGShowAchievementsUI called");
        // Exceptions from building or launching the intent are caught and logged, so a failure to
        // open the screen does not propagate to the caller.
        try{
            if (googlePlayGameServices.getApiClient() != null && googlePlayGameServices.getApiClient().isConnected()) {
                Intent intent = Games.Achievements.getAchievementsIntent(googlePlayGameServices.getApiClient());
                MainActivity act = GetActivity();
                if (act != null) act.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
            }
        } catch(Exception e){
            Log.e(TAG, "Can't show achievements",e);
        }

    }

    @Override
    public void submitLeaderboardScore(String leaderboardID, long scoreValue) {
        Log.v(TAG, "s3eGPGSubmitLeaderboardScore called");

        // Negative scores are rejected here: -5 is never submitted, while 0 is.
        if (scoreValue >= 0 && googlePlayGameServices.getApiClient()!=null && googlePlayGameServices.getApiClient().isConnected()) {
            Games.Leaderboards.submitScore(googlePlayGameServices.getApiClient(), leaderboardID, scoreValue);
        }

    }

    @Override
    public void showLeaderboardUI(String leaderboardID) {

        Log.v(TAG, "s3eGPGShowLeaderboardUI called");

        if (googlePlayGameServices.getApiClient()!=null && googlePlayGameServices.getApiClient().isConnected()) {

            Intent intent = Games.Leaderboards.getLeaderboardIntent(googlePlayGameServices.getApiClient(), leaderboardID);

            // The result returns with REQUEST_LEADERBOARDS, so onActivityResult applies the
            // reconnect handling to it.
            GetActivity().startActivityForResult(intent, REQUEST_LEADERBOARDS);
        }
    }

    @Override
    public void showLeaderboardsUI() {

        Log.v(TAG, "s3eGPGShowLeaderboardsUI called");

        if (googlePlayGameServices.getApiClient()!=null && googlePlayGameServices.getApiClient().isConnected()) {

            Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googlePlayGameServices.getApiClient());

            // Shares the single-leaderboard request code, so both leaderboard screens get the same
            // reconnect handling.
            GetActivity().startActivityForResult(intent, REQUEST_LEADERBOARDS);
        }

    }

    @Override
    public boolean isSignedIn() {
        return googlePlayGameServices.isSignedIn();
    }

    @Override
    public void onSignInFailed() {
        Log.v(TAG, "onSignInFailed called");

        if (googlePlayGameServices != null && googlePlayGameServices.getApiClient() != null && _listener != null) {
            // Reports SERVICE_FAILED with a fixed message in place of the INITIALIZING that
            // initialize sent earlier.
            _listener.onInitialized(GameServices.GSInitializationResult.SERVICE_FAILED, "Unknown error");
        }
    }

    @Override
    public void onSignInSucceeded() {

        Log.v(TAG, "onSignInSucceeded called");

        if (googlePlayGameServices != null && _listener != null) {
            // Completes a pending INITIALIZING report from initialize with SERVICE_CONNECTED.
            _listener.onInitialized(GameServices.GSInitializationResult.SERVICE_CONNECTED, null);
        }
    }

    @Override
    public String getPlayerId() {
        // Reads directly from the API client with no connection check.
        return Games.Players.getCurrentPlayerId(googlePlayGameServices.getApiClient());
    }

    @Override
    public String getPlayerName() {
        return Games.Players.getCurrentPlayer(googlePlayGameServices.getApiClient()).getDisplayName();
    }

    @Override
    public boolean isGuest() {
        // Always false, since a Google Play Games player is never treated as a guest here.
        return false;
    }
}
