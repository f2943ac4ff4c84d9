/*
 * Drives GameServices under Robolectric on a running Main, building and calling it on a single
 * game-thread executor while main-looper work runs only when the test idles that looper. Sign-in
 * is answered by taking the next activity started for result and passing a result back through
 * Main's onActivityResult. Two channels are observed: lines reaching the game, captured by
 * GameOutput and filtered to the "libhero: GameServices." prefix, and ShadowLog entries tagged
 * "Games". Every instance built through newGameServices is recorded so teardown de-initializes it
 * before Main is destroyed and the executor stopped.
 */
package com.lorrario.core.gs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beldetix.hero.GameOutput;
import com.beldetix.hero.Main;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * GameServices as the game builds it (on its own thread) on a running Main, with GPG behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private final GameOutput seen = new GameOutput();
    /**
     * One thread keeps all game calls in submission order and off the main looper thread, so work
     * they post to the UI only runs when the test idles the main looper.
     */
    private final ExecutorService game = Executors.newSingleThreadExecutor();
    /**
     * Teardown de-initializes every entry here, including instances built inside test lambdas.
     */
    private final List<GameServices> built = new ArrayList<>();
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void startMain() {
        seen.start();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void stopMain() {
        for (GameServices gs : built) {
            gs.GSDeInitialize();
        }
        controller.pause().stop().destroy();
        game.shutdownNow();
        seen.stop();
    }

    private <T> T onGame(Callable<T> call) throws Exception {
        // Blocks for at most 5 seconds; a timeout throws TimeoutException, and an exception thrown
        // by the call surfaces wrapped in ExecutionException, either one failing the test.
        return game.submit(call).get(5, TimeUnit.SECONDS);
    }

    /** Called on the game's thread, as the game builds it. */
    private GameServices newGameServices() {
        GameServices gs = new GameServices();
        built.add(gs);
        return gs;
    }

    private GameServices built() throws Exception {
        GameServices gs = onGame(this::newGameServices);
        // Idling runs whatever construction posted to the main looper, so the calls that follow
        // find that work already done.
        ShadowLooper.idleMainLooper();
        return gs;
    }

    /** Answers the sign-in screen that the service started. */
    private void signInResult(int result, String playerId) {
        // Consumes the started intent, so each sign-in screen is answered once; the action check
        // fails the test if some other screen was started first.
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GameHelper.ACTION_SIGN_IN, signIn.intent.getAction());
        Intent data = new Intent().putExtra(GameHelper.EXTRA_PLAYER_ID, playerId)
                .putExtra(GameHelper.EXTRA_DISPLAY_NAME, "Pat");
        // Replays the result under the request code the service itself used, so the service's own
        // result handling decides the outcome.
        shadowOf(main).callOnActivityResult(signIn.requestCode, result, data);
    }

    private GameServices signedIn(GameServices gs) throws Exception {
        onGame(gs::GSInitialize);
        signInResult(Activity.RESULT_OK, "p1");
        return gs;
    }

    private List<String> reached() {
        List<String> lines = new ArrayList<>();
        // Only complete lines carrying the prefix count; the prefix is cut off and the rest
        // trimmed, so the lists compare bare calls such as "native_INITIALIZATION(0, null)".
        for (String line : seen.captured().split("\n")) {
            if (line.startsWith("libhero: GameServices.")) {
                lines.add(line.substring("libhero: GameServices.".length()).trim());
            }
        }
        return lines;
    }

    private List<String> kept() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Games")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void initializeBeforeTheServiceExistsIsReplayed_andDeInitializeThenWins() throws Exception {
        // GSInitialize already returns 0 on the game thread, yet no screen exists until the looper
        // idles: the request is held and replayed once the service is built.
        assertEquals(0, (int) onGame(() -> newGameServices().GSInitialize()));
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        ShadowLooper.idleMainLooper();
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GameHelper.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(GameHelper.RC_SIGN_IN, signIn.requestCode);

        // A second instance initialized and then de-initialized before the looper runs starts no
        // screen and adds no line, so reached() holds only the first instance's single line.
        onGame(() -> {
            GameServices s = newGameServices();
            s.GSInitialize();
            s.GSDeInitialize();
            return s;
        });
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("native_INITIALIZATION(0, null)"), reached());
    }

    @Test
    public void signInOutcomesReachTheGame() throws Exception {
        GameServices gs = built();
        // Trace: initialize gives 0; the cancelled screen gives (2, Unknown error); initializing
        // again gives 0; the OK result gives (1, null); a third initialize while signed in gives
        // (1, null) at once and starts no screen.
        assertEquals(0, (int) onGame(gs::GSInitialize));
        signInResult(Activity.RESULT_CANCELED, null);
        onGame(gs::GSInitialize);
        signInResult(Activity.RESULT_OK, "p1");
        onGame(gs::GSInitialize);
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertEquals(Arrays.asList("native_INITIALIZATION(0, null)", "native_INITIALIZATION(2, Unknown error)",
                "native_INITIALIZATION(0, null)", "native_INITIALIZATION(1, null)",
                "native_INITIALIZATION(1, null)"), reached());
    }

    @Test
    public void achievementsAndScoresReachGamesOnlyWhileConnected() throws Exception {
        GameServices gs = built();
        // These three calls come before sign-in and leave no "Games" entry; only the three made
        // while connected do, and the score of -1 leaves none either.
        gs.GSUnlockAchievement("first");
        gs.GSUnlockIncrementalAchievement("steps", 2, 0, 10);
        gs.GSSubmitLeaderboardScore("best", 5);
        signedIn(gs);
        gs.GSUnlockAchievement("first");
        gs.GSUnlockIncrementalAchievement("steps", 2, 0, 10);
        gs.GSSubmitLeaderboardScore("best", 7);
        gs.GSSubmitLeaderboardScore("best", -1);
        assertEquals(Arrays.asList("unlock first", "increment steps by 2", "score best 7"), kept());
    }

    @Test
    public void screensStartForResultOnTheUiThread_andReconnectRequiredDisconnects() throws Exception {
        GameServices gs = signedIn(built());
        onGame(() -> {
            gs.GSShowAchievementsUI();
            gs.GSShowLeaderboardUI("best");
            gs.GSShowLeaderboardsUI();
            return null;
        });
        // Requested on the game thread, none of the three screens starts until the main looper
        // runs.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        ShadowLooper.idleMainLooper();
        // The assertions take the three screens in the reverse of the order they were requested.
        IntentForResult leaderboards = shadowOf(main).getNextStartedActivityForResult();
        IntentForResult leaderboard = shadowOf(main).getNextStartedActivityForResult();
        IntentForResult achievements = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, achievements.intent.getAction());
        assertEquals(11111, achievements.requestCode);
        assertEquals(Games.ACTION_VIEW_LEADERBOARD_SCORES, leaderboard.intent.getAction());
        assertEquals("best", leaderboard.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        assertEquals(22222, leaderboard.requestCode);
        assertEquals(Games.ACTION_VIEW_LEADERBOARDS, leaderboards.intent.getAction());
        assertEquals(22222, leaderboards.requestCode);

        // A cancelled achievements screen leaves the session signed in, while
        // RESULT_RECONNECT_REQUIRED on the leaderboard request code signs it out.
        shadowOf(main).callOnActivityResult(11111, Activity.RESULT_CANCELED, null);
        assertTrue(gs.GSIsSignedIn());
        shadowOf(main).callOnActivityResult(22222, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(gs.GSIsSignedIn());
    }

    @Test
    public void queriesAnswerFromTheService_untilDeInitializeStopsIt() throws Exception {
        GameServices gs = built();
        assertFalse(gs.GSIsSignedIn());
        assertNull(gs.GSGetPlayerId());
        signedIn(gs);
        assertTrue(gs.GSIsSignedIn());
        assertFalse(gs.GSIsGuest());
        assertEquals("p1", gs.GSGetPlayerId());

        gs.GSDeInitialize();
        assertFalse(gs.GSIsSignedIn());
        assertNull(gs.GSGetPlayerId());
        // After de-initializing, GSInitialize returns -1 and a late sign-in result adds no line:
        // reached() keeps only the 0 from signedIn's initialize and the 1 from its OK result.
        assertEquals(-1, gs.GSInitialize());
        shadowOf(main).callOnActivityResult(GameHelper.RC_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra(GameHelper.EXTRA_PLAYER_ID, "p2"));
        assertEquals(2, reached().size());
    }
}
