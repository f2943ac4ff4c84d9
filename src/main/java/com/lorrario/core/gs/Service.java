package com.lorrario.core.gs;

/**
 * Implemented by the provider classes that the activity's createGS builds for GameServices.
 */
public interface Service {

    /**
     * The result is returned as is from GSInitialize.
     */
    int initialize();
    void deInitialize();

    void unlockAchievement(String achievementId);
    void unlockIncrementalAchievement(String achievementId, int step, int progress, int total);
    void showAchievementsUI();

    void submitLeaderboardScore(String leaderboardId, long score);
    void showLeaderboardUI(String leaderboardId);
    void showLeaderboardsUI();

    boolean isSignedIn();
    boolean isGuest();
    String getPlayerId();
    String getPlayerName();
}
