package com.lorrario.facebookadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.beldetix.hero.GameOutput;
import com.beldetix.hero.Main;
import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FacebookAdapter as the game uses it on a running Main, with a local HTTP server on 127.0.0.1 as
 * the graph. The test plays the Facebook screens: it answers the activities the adapter starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {
    /**
     * Default profile answer; the adapter reports it to the game as ME_LINE, the id followed by
     * first and last name.
     */
    private static final String ME = "{\"id\":\"42\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"gender\":\"female\"}";
    private static final String ME_LINE = "onFacebookLogin(0, {42 Ann Lee})";

    /**
     * Bound to port 0, so the system picks a free port, read back when the graph URL is set.
     */
    private HttpServer graph;
    /** What reached the graph: "METHOD /path {parameters}", the access token included. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Answers by "METHOD /path?query" or "METHOD /path"; "true" when none is given. */
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private final GameOutput out = new GameOutput();
    /** Where awaitGame reads on: the game output up to here was already taken. */
    private int read;
    /**
     * One test replaces the adapter, so teardown destroys whichever instance is current.
     */
    private ActivityController<Main> controller;
    private Main main;
    private FacebookAdapter adapter;

    @Before
    public void setUp() throws Exception {
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            // A request's parameters come from its query when it has one, otherwise from its form
            // body, so GET and POST parameters are recorded in the same way.
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            // A TreeMap prints parameters sorted by key, which is why every expected request lists
            // access_token first.
            Map<String, String> parameters = new TreeMap<String, String>();
            for (String pair : (query != null ? query : body).split("&"))
                if (!pair.isEmpty())
                    parameters.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8));
            // Example: the paging request GET /me/friends with query "after=p2&access_token=T"
            // matches the key "GET /me/friends?after=p2&access_token=T"; with no query the key
            // ends in "?null", which no test registers, so the answer for the plain path is used.
            String answer = answers.getOrDefault(key + "?" + query, answers.getOrDefault(key, "true"));
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            requests.add(key + " " + parameters);
            // Any answer holding "error" is sent as 400, which is how tests make a graph call
            // fail.
            exchange.sendResponseHeaders(answer.contains("\"error\"") ? 400 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        graph.start();
        // The property must be set before the adapter exists; the tests expect every graph call it
        // makes to arrive at this server.
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
        // Empty friend lists by default, so a login completes with "onFacebookFriends(0, [])"
        // unless a test sets other answers.
        answers.put("GET /me", ME);
        answers.put("GET /me/friends", "{\"data\":[]}");
        answers.put("GET /me/invitable_friends", "{\"data\":[]}");

        out.start();

        // Main runs before the adapter is built; the activities the adapter starts show up on this
        // Main's shadow.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        adapter = new FacebookAdapter();
    }

    @After
    public void tearDown() {
        adapter.destroy();
        controller.pause().stop().destroy();
        out.stop();
        graph.stop(0);
    }

    /** The next line of a FacebookAdapter call that reached the game, without "libhero: FacebookAdapter.". */
    private String awaitGame(String call) throws InterruptedException {
        String prefix = "libhero: FacebookAdapter." + call;
        // Polls for up to 10 seconds in 5 ms steps, idling the main looper each pass so posted
        // callbacks run; only a complete line (ending in a newline) at or after the cursor is
        // accepted.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            String game = out.captured();
            int start = game.indexOf(prefix, read);
            int newline = start >= 0 ? game.indexOf("\n", start) : -1;
            if (newline >= 0) {
                String line = game.substring(start + "libhero: FacebookAdapter.".length(), newline).trim();
                // Moving the cursor past this line makes the next wait for the same call find a
                // later line instead.
                read = newline + 1;
                return line;
            }
        }
        // fail throws, so the null return is never reached.
        fail(call + " did not reach the game");
        return null;
    }

    private void awaitRequests(int count) throws InterruptedException {
        // Waits until at least count requests are recorded, idling the looper meanwhile, and fails
        // after 10 seconds listing what did arrive.
        for (long end = System.currentTimeMillis() + 10000; requests.size() < count; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end)
                fail("the graph got " + requests);
        }
    }

    /** The next activity that the adapter started for result; the test answers it. */
    private Intent started() {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Null when the adapter started nothing, so answer(started(), ...) then fails in the
        // shadow.
        return started == null ? null : started.intent;
    }

    private void answer(Intent request, int resultCode, Intent result) {
        // receiveResult finds the request code from the intent the adapter started, and the idle
        // lets the result's callbacks run.
        shadowOf(main).receiveResult(request, resultCode, result);
        ShadowLooper.idleMainLooper();
    }

    private static Intent granted(String... permissions) {
        // The token "T" is why every recorded request carries access_token=T; the denied list is
        // always empty.
        return new Intent().putExtra("access_token", "T")
                .putStringArrayListExtra("granted", new ArrayList<String>(Arrays.asList(permissions)))
                .putStringArrayListExtra("denied", new ArrayList<String>());
    }

    /**
     * Consumes the login and friends lines and clears the recorded requests, so each test checks
     * only its own graph traffic.
     */
    private void logIn(String... permissions) throws InterruptedException {
        adapter.login();
        answer(started(), Activity.RESULT_OK, granted(permissions));
        assertEquals(ME_LINE, awaitGame("onFacebookLogin("));
        awaitGame("onFacebookFriends(");
        requests.clear();
    }

    @Test
    public void loginReportsMeThenFriendsOfEveryPageAndTheInvitableOnes() throws Exception {
        String base = "http://127.0.0.1:" + graph.getAddress().getPort();
        // The paging link points back at this server with after=p2, and the follow-up request
        // carries only that link's own query, without fields or limit.
        answers.put("GET /me/friends", "{\"data\":[{\"id\":\"1\",\"first_name\":\"Bo\",\"last_name\":\"Ek\",\"installed\":true}],"
                + "\"paging\":{\"next\":\"" + base + "/me/friends?after=p2&access_token=T\"}}");
        answers.put("GET /me/friends?after=p2&access_token=T", "{\"data\":[{\"id\":\"2\",\"first_name\":\"Cy\",\"last_name\":\"Fo\"}]}");
        answers.put("GET /me/invitable_friends", "{\"data\":[{\"id\":\"i3\",\"first_name\":\"Di\",\"last_name\":\"Go\","
                + "\"picture\":{\"data\":{\"url\":\"http://p/3.png\"}}}]}");

        adapter.login();
        Intent login = started();
        assertEquals("com.facebook.LOGIN", login.getAction());
        assertEquals(Arrays.asList("user_friends", "email"), login.getStringArrayListExtra("permissions"));
        answer(login, Activity.RESULT_OK, granted("user_friends", "email"));

        assertEquals(ME_LINE, awaitGame("onFacebookLogin("));
        // Friends from both pages come first in page order, followed by the invitable ones.
        assertEquals("onFacebookFriends(0, [{1 Bo Ek}, {2 Cy Fo}, {i3 Di Go}])", awaitGame("onFacebookFriends("));
        assertTrue(adapter.isLoggedIn());
        assertEquals(Arrays.asList(
                "GET /me {access_token=T, fields=id,first_name,last_name,gender}",
                "GET /me/friends {access_token=T, fields=id,first_name,last_name,installed, limit=200}",
                "GET /me/friends {access_token=T, after=p2}",
                "GET /me/invitable_friends {access_token=T, fields=id,first_name,last_name,picture, limit=200}"), requests);
    }

    @Test
    public void aRestoredSessionWhoseEmailPromptIsCancelledStillLogsIn() throws Exception {
        // The saved session holds only user_friends, so the new adapter restores it and prompts
        // for email alone; cancelling that prompt still logs in.
        logIn("user_friends");
        adapter.destroy();

        adapter = new FacebookAdapter();
        ShadowLooper.idleMainLooper();
        Intent prompt = started();
        assertEquals(Arrays.asList("email"), prompt.getStringArrayListExtra("permissions"));
        answer(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(ME_LINE, awaitGame("onFacebookLogin("));
        assertEquals("onFacebookFriends(0, [])", awaitGame("onFacebookFriends("));
    }

    @Test
    public void aCancelledOrFailedLoginReportsNoUserAndNoFriends() throws Exception {
        // A cancelled screen reports 1 and an error_type reports -1; in every failing case the
        // friends call reports -1 with null.
        adapter.login();
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("onFacebookLogin(1, null)", awaitGame("onFacebookLogin("));
        assertEquals("onFacebookFriends(-1, null)", awaitGame("onFacebookFriends("));

        adapter.login();
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("error_type", "OAuthException"));
        assertEquals("onFacebookLogin(-1, null)", awaitGame("onFacebookLogin("));
        assertEquals("onFacebookFriends(-1, null)", awaitGame("onFacebookFriends("));

        // A login whose profile request fails.
        answers.put("GET /me", "{\"error\":{\"code\":2,\"message\":\"down\"}}");
        adapter.login();
        answer(started(), Activity.RESULT_OK, granted("user_friends", "email"));
        assertEquals("onFacebookLogin(-1, null)", awaitGame("onFacebookLogin("));
        assertEquals("onFacebookFriends(-1, null)", awaitGame("onFacebookFriends("));
    }

    @Test
    public void aGiftGoesThroughTheGameRequestDialog() throws Exception {
        logIn("user_friends", "email");

        // A declined publish permission leaves the gift to the dialog.
        adapter.sendRequests("take it", new String[] { "7" }, "gift", 11, 12);
        // The first answer declines the publish-permission login; the second cancels the request
        // dialog that follows, and both ids 11 and 12 come back unchanged.
        answer(started(), Activity.RESULT_CANCELED, null);
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("onRequestsResult(1, [], 11, 12)", awaitGame("onRequestsResult("));

        // Without publish_actions the adapter logs in for it first. Each screen pauses Main, and
        // Main resumes after its result, as on Android.
        adapter.sendRequests("take it", new String[] { "7", "8" }, "gift", 11, 12);
        Intent publish = started();
        assertEquals(Arrays.asList("publish_actions"), publish.getStringArrayListExtra("permissions"));
        controller.pause();
        answer(publish, Activity.RESULT_OK, granted("user_friends", "email", "publish_actions"));
        controller.resume();

        Intent dialog = started();
        assertEquals("com.facebook.dialog.apprequests", dialog.getAction());
        Bundle parameters = dialog.getBundleExtra("parameters");
        // The ids are joined with commas and the "gift" kind gives action_type send with the
        // object id shown.
        assertEquals("take it|7,8|send|YOUR_GIFT_OBJECT_ID", parameters.getString("message") + "|" + parameters.getString("to")
                + "|" + parameters.getString("action_type") + "|" + parameters.getString("object_id"));
        controller.pause();
        answer(dialog, Activity.RESULT_OK, new Intent().putExtra("request", "r9"));
        controller.resume();
        assertEquals("onRequestsResult(0, [7, 8], 11, 12)", awaitGame("onRequestsResult("));
        // Splitting with limit -1 keeps a trailing piece, so length minus one counts occurrences:
        // exactly 2 so far, meaning the resume after the successful dialog did not also report a
        // cancel.
        assertEquals(2, out.captured().split("onRequestsResult\\(", -1).length - 1);

        // A dialog that returns no result is cancelled when Main resumes.
        adapter.sendRequests("take it", new String[] { "7" }, "gift", 11, 12);
        assertEquals("com.facebook.dialog.apprequests", started().getAction());
        // Main pauses and resumes without any result being delivered.
        controller.pause().resume();
        assertEquals("onRequestsResult(1, [], 11, 12)", awaitGame("onRequestsResult("));

        adapter.sendRequests("take it", new String[] { "7" }, "gift", 11, 12);
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("onRequestsResult(1, [], 11, 12)", awaitGame("onRequestsResult("));

        adapter.sendRequests("take it", new String[] { "7" }, "gift", 11, 12);
        // Error code 190 reports -1 and ends the session.
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("error_code", 190).putExtra("error_message", "expired"));
        assertEquals("onRequestsResult(-1, [], 11, 12)", awaitGame("onRequestsResult("));
        assertFalse(adapter.isLoggedIn());
    }

    @Test
    public void aRequestDialogCancelledAsAnErrorAsksTheGraphWhetherTheSessionLives() throws Exception {
        logIn("user_friends", "email", "publish_actions");
        // A dialog result whose error_type is UserCanceled, reused for both dialogs below.
        Intent userCanceled = new Intent().putExtra("error_type", "UserCanceled");

        adapter.sendRequests("help me", new String[] { "7" }, "help", 1, 2);
        Intent dialog = started();
        // The "help" kind maps to action_type askfor.
        assertEquals("askfor", dialog.getBundleExtra("parameters").getString("action_type"));
        answer(dialog, Activity.RESULT_OK, userCanceled);
        assertEquals("onRequestsResult(1, [], 1, 2)", awaitGame("onRequestsResult("));
        // While the session lives, the cancel reports 1 after one profile check asking only for
        // the id field.
        assertEquals("[GET /me {access_token=T, fields=id}]", requests.toString());

        // With the profile check now failing with code 190, the same cancel reports -1 and the
        // current access token is cleared.
        answers.put("GET /me", "{\"error\":{\"code\":190,\"type\":\"OAuthException\",\"message\":\"expired\"}}");
        adapter.sendRequests("help me", new String[] { "7" }, "help", 1, 2);
        answer(started(), Activity.RESULT_OK, userCanceled);
        assertEquals("onRequestsResult(-1, [], 1, 2)", awaitGame("onRequestsResult("));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aScoreDownToOneFriendGoesAsAFeedPost() throws Exception {
        logIn("user_friends", "email", "publish_actions");

        // A score_down sent to a single friend opens the feed dialog rather than the request
        // dialog.
        adapter.sendRequests("I beat you", new String[] { "7" }, "score_down", 3, 4);
        Intent feed = started();
        assertEquals("com.facebook.dialog.feed", feed.getAction());
        Bundle parameters = feed.getBundleExtra("parameters");
        assertEquals("7|I beat you|Play now", parameters.getString("to") + "|" + parameters.getString("caption") + "|" + parameters.getString("name"));
        assertTrue(parameters.getString("link").endsWith("/wallposts/score_down"));
        assertTrue(parameters.getString("picture").endsWith("/score_down.png"));
        answer(feed, Activity.RESULT_OK, new Intent());
        assertEquals("onRequestsResult(0, [7], 3, 4)", awaitGame("onRequestsResult("));
    }

    @Test
    public void postsReachTheGraphWithTheirParameters() throws Exception {
        logIn("user_friends", "email", "publish_actions");

        adapter.postScore(1500);
        adapter.postAchivement("http://a/1");
        adapter.postStory("like", "level", "5");
        adapter.postLevelPassedStory("L3", 2, 900);
        adapter.postLeaderboard("Top", 50, new String[] { "a", "b" }, new int[] { 10, 20 });
        // The five posts are awaited together and then sorted, so the check does not depend on the
        // order in which they arrive.
        awaitRequests(5);

        List<String> sorted = new ArrayList<String>(requests);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(
                "POST /me/achievements {access_token=T, achievement=http://a/1}",
                "POST /me/games.passes {access_token=T, game=YOUR_FACEBOOK_APP_ID, message=Top, passed_users={\n\"a\": 10,\n\"b\": 20\n}, ref=leaderboard, score=50}",
                "POST /me/i_need_a_hero:complete {access_token=T, level=L3, ref=i_need_a_hero:complete_level, score=900, stars=2}",
                "POST /me/like {access_token=T, level=5, ref=like_level}",
                "POST /me/scores {access_token=T, score=1500}"), sorted);
    }

    @Test
    public void deleteRequestsDeletesEveryPendingRequestInOneBatch() throws Exception {
        logIn("user_friends", "email");
        // The pending requests come from a GET, and the deletes go as a single batch POST to the
        // root path.
        answers.put("GET /me/apprequests", "{\"data\":[{\"id\":\"r1\"},{\"id\":\"r2\"}]}");
        answers.put("POST /", "[{\"code\":200,\"body\":\"true\"},{\"code\":200,\"body\":\"true\"}]");

        adapter.deleteRequests();
        awaitRequests(2);

        assertEquals("GET /me/apprequests {access_token=T}", requests.get(0));
        assertTrue(requests.get(1).startsWith("POST / {access_token=T, batch="));
        // Cuts the batch value out of the recorded line: the 6 characters of "batch=" are skipped
        // and the closing brace of the map is dropped.
        JSONArray batch = new JSONArray(requests.get(1).substring(requests.get(1).indexOf("batch=") + 6, requests.get(1).length() - 1));
        assertEquals(2, batch.length());
        for (int i = 0; i < 2; i++)
            assertEquals("DELETE /r" + (i + 1), batch.getJSONObject(i).getString("method") + " " + batch.getJSONObject(i).getString("relative_url"));
    }

    @Test
    public void deleteRequestsSendsNoBatchWhenTheSessionEndsBeforeTheListComes() throws Exception {
        logIn("user_friends", "email");
        answers.put("GET /me/apprequests", "{\"data\":[{\"id\":\"r1\"}]}");

        adapter.deleteRequests();
        // Logging out before the list arrives; the extra 300 ms of looper idling gives a batch
        // time to appear, and none does.
        adapter.logout();
        awaitRequests(1);
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(5))
            ShadowLooper.idleMainLooper();

        assertEquals("[GET /me/apprequests {access_token=T}]", requests.toString());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        logIn("user_friends", "email");

        adapter.logout();

        // After logout the adapter reports no past login, no profile and no session to restore.
        assertFalse(adapter.wasLoggedIn());
        assertNull(adapter.getMe());
        assertFalse(adapter.restoreSession());
    }

    @Test
    public void aReconnectWithALiveSessionRefreshesTheProfile() throws Exception {
        logIn("user_friends", "email");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Losing the network and then getting it back is what triggers the profile refresh below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(ME_LINE, awaitGame("onFacebookLogin("));
        // logIn cleared the earlier requests, so the first one recorded is the refresh's profile
        // GET with the full field list.
        assertEquals("GET /me {access_token=T, fields=id,first_name,last_name,gender}", requests.get(0));
    }
}
