/*
 * Runs Main's web view end to end under Robolectric against a FunzayHost that serves the login.
 * setUp attaches scriptLog to the "FzWebView" logger, so every script the view logs lands in
 * scripts. The tests play the page's side by sending JSON commands to the FzClient JavaScript
 * interface. They then read back which EVENTS.NATIVE events the page received, and with what data,
 * by matching the captured scripts. GameOutput captures the game's libhero lines, so the tests can
 * also check what reached native code. tearDown takes the activity, host, handler and capture down
 * again, because the logger is static and keeps its handlers between tests.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import com.beldetix.hero.GameOutput;
import com.beldetix.hero.Main;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.HostConfig;
import com.elravo.fzmobile.stub.FunzayHost;
import com.lorrario.hero.FunzayAdapter;
import com.lorrario.hero.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Funzay through FzView as MainActivity.setupGIC sets it up, against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FzViewTest {

    /**
     * setUp lowers this logger's level to FINE, so records below INFO also reach scriptLog.
     */
    private static final Logger WEB_LOG = Logger.getLogger("FzWebView");
    /**
     * events() uses find(), so only the first event name in each script is counted.
     */
    private static final Pattern EVENT = Pattern.compile("EVENTS\\.NATIVE\\.(\\w+)");

    /**
     * A copy-on-write list lets the handler append from any thread while events() and lastScript
     * iterate over a stable snapshot.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the message text of each record; flush and close have nothing to release.
     */
    private final Handler scriptLog = new Handler() {
        @Override
        public void publish(LogRecord record) {
            scripts.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Captures the game's output between start() in setUp and stop() in tearDown; gameOutput()
     * reads it.
     */
    private final GameOutput out = new GameOutput();
    private FunzayHost host;
    private ActivityController<Main> controller;
    private FzView view;

    @Before
    public void setUp() throws Exception {
        // Capture starts first so that nothing logged during Main's startup is missed.
        out.start();
        WEB_LOG.setLevel(Level.FINE);
        WEB_LOG.addHandler(scriptLog);
        host = new FunzayHost();
        // The login succeeds only for a consumer the host knows; loginEndsInThePagesSdkInit checks
        // that this key reaches the first login, and uses a host without it to get a refusal.
        host.addConsumer("YOUR_ANDROID_FB_CONSUMER_KEY", "YOUR_ANDROID_FB_ENCRYPTED_SECRET");
    }

    @After
    public void tearDown() {
        // controller stays null when a test fails before start(), so there is no activity to take
        // down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
        WEB_LOG.removeHandler(scriptLog);
        out.stop();
    }

    /** Starts Main with the SDK pointed at the host stand-in. */
    private void start(FunzayHost target) {
        // commit() writes synchronously, so Main already sees debug and the host URI when setup()
        // creates it; this must come before buildActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences(HostConfig.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("debug", true).putString("host", target.getUri().toString()).commit();
        controller = Robolectric.buildActivity(Main.class).setup();
        // Every page() call and view assertion goes through this view, so it is replaced whenever
        // start() runs again.
        view = ((MainActivity) controller.get()).getFunzayView();
    }

    /** Starts Main, waits for the login and plays the page up to fzclient_ready. */
    private void startReady() throws Exception {
        // The order matters: the login only finishes asynchronously after fzclient_loaded, and
        // fzclient_ready is sent only once SDK_INIT has reached the page.
        start(host);
        page("jsEvent", "fzclient_loaded");
        await(() -> events().contains("SDK_INIT"));
        page("jsEvent", "fzclient_ready");
    }

    /** The page calls FzClient.command. */
    private void page(String method, Object... params) throws Exception {
        // The object registered as "FzClient" is the view's WebViewController, so calling
        // command() here does what the page's JavaScript call would do.
        WebViewController client = (WebViewController) shadowOf(view.getWebView()).getJavascriptInterface("FzClient");
        // For example, page("userReward", "crystals", 25) sends
        // {"method":"userReward","params":["crystals",25]}.
        client.command(new JSONObject().put("method", method).put("params", new JSONArray(Arrays.asList(params))).toString());
        // Runs the work that command() posted to the main looper, so the next assertion sees its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls the condition every 10 ms for up to 10 s, idling the main looper each round so posted
     * work can progress; fails with "timed out" at the deadline.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The native events the page got, in order. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (String script : scripts) {
            Matcher m = EVENT.matcher(script);
            if (m.find()) {
                events.add(m.group(1));
            }
        }
        return events;
    }

    /**
     * Requiring a comma or a closing parenthesis after the name keeps one event from matching
     * another whose name it begins; returns the latest match, or null if there is none.
     */
    private String lastScript(String event) {
        String found = null;
        for (String script : scripts) {
            if (script.contains("EVENTS.NATIVE." + event + ",") || script.contains("EVENTS.NATIVE." + event + ")")) {
                found = script;
            }
        }
        return found;
    }

    /** The data of the last such event. */
    private JSONObject data(String event) throws Exception {
        // Strips everything up to the first ", " and a trailing ");", so
        // "…(EVENTS.NATIVE.SET_PLAYER_LEVEL, {\"level\":7});" leaves {"level":7}; this throws if
        // the event never arrived.
        return new JSONObject(lastScript(event).replaceAll("^[^,]*, |\\);$", ""));
    }

    private String gameOutput() {
        return out.captured();
    }

    @Test
    public void loginEndsInThePagesSdkInit() throws Exception {
        start(host);
        // The page is loaded from the host's gic4 path with the os and language query set before
        // any command is sent.
        assertTrue(shadowOf(view.getWebView()).getLastLoadedUrl().startsWith(host.getUri() + "gic4/?os=android&language="));
        page("jsEvent", "fzclient_loaded");
        await(() -> lastScript("SDK_INIT") != null);
        JSONObject init = data("SDK_INIT");
        assertTrue(init.getBoolean("success"));
        assertEquals("YOUR_ANDROID_FB_CONSUMER_KEY", host.getLogins().get(0).get("consumerKey"));
        assertEquals("1", host.getLogins().get(0).get("level"));
        // The supportId the host records for the login is the one SDK_INIT hands the page.
        assertEquals(host.getLogins().get(0).get("supportId"), init.getJSONObject("data").getString("supportId"));
        // The login cookie reaches the web view's cookies, so resuming does not log in again.
        assertTrue(CookieManager.getInstance().getCookie(host.getUri().toString()).startsWith("xld="));
        // Pausing and resuming keeps the login count at one, because the cookie already carries
        // the session.
        controller.pause().resume();
        assertEquals(1, host.getLogins().size());

        // A host that does not know the game's consumer refuses the login.
        controller.pause().stop().destroy();
        // This host has no consumer added, so it refuses the same login.
        FunzayHost refusing = new FunzayHost();
        try {
            // Without clearing, lastScript would find the first run's successful SDK_INIT.
            scripts.clear();
            start(refusing);
            page("jsEvent", "fzclient_loaded");
            await(() -> lastScript("SDK_INIT") != null);
            init = data("SDK_INIT");
            assertEquals(false, init.getBoolean("success"));
            assertEquals(401, init.getJSONObject("error").getInt("code"));
            assertEquals("LoginFailedException", init.getJSONObject("error").getString("class"));
        } finally {
            // tearDown stops only the main host; the second controller, though, is the one
            // tearDown destroys.
            refusing.stop();
        }
    }

    @Test
    public void adapterCallsReachThePageInOrderOnceReady() throws Exception {
        // Before any Main exists, the setting is dropped.
        Object running = ReflectionHelpers.getStaticField(SDLActivity.class, "mSingleton");
        // Clearing the static singleton makes it look to FunzayAdapter as if no activity is
        // running; the finally restores it even if the call throws.
        ReflectionHelpers.setStaticField(SDLActivity.class, "mSingleton", null);
        try {
            new FunzayAdapter().enableNotifications(false);
        } finally {
            ReflectionHelpers.setStaticField(SDLActivity.class, "mSingleton", running);
        }

        start(host);
        FunzayAdapter funzay = new FunzayAdapter();
        funzay.setPlayerLevel(7);
        funzay.savePayment("gems_100", "USD", 0.99, "gems", 100);
        funzay.enableNotifications(true);
        funzay.showFunzay();
        // The adapter calls made before the page has loaded produce no script yet; they are held
        // back.
        assertTrue(events().isEmpty());

        page("jsEvent", "fzclient_loaded");
        await(() -> events().contains("SDK_INIT"));
        page("jsEvent", "fzclient_ready");
        // The held calls are not replayed purely in call order: SHOW_FUNZAY is sent before
        // SDK_START, and the rest follow in the order they were made (level, pushes, payment).
        assertEquals(Arrays.asList("CHANGE_CONNECTION_STATE", "SDK_INIT", "SHOW_FUNZAY",
                "SDK_START", "SET_PLAYER_LEVEL", "CHANGE_ALLOW_PUSHES", "SAVE_PAYMENT"), events());
        assertEquals(7, data("SET_PLAYER_LEVEL").getInt("level"));
        // SHOW_FUNZAY carries a page-state expression rather than JSON, so it is checked by
        // substring instead of data().
        assertTrue(lastScript("SHOW_FUNZAY").contains("{state:FZ.Constants.GIC_PAGES.PAGE_EMPTY}"));
        assertEquals("gems_100", data("SAVE_PAYMENT").getString("productId"));

        // The payment is sent again on each resume until the page confirms it.
        scripts.clear();
        // An unconfirmed payment is resent after SDK_PAUSE and SDK_RESUME on every resume.
        controller.pause().resume();
        assertEquals(Arrays.asList("SDK_PAUSE", "SDK_RESUME", "SAVE_PAYMENT"), events());
        // Once the page confirms the payment with rpc_payment_success, the next resume no longer
        // resends it.
        page("jsEvent", "rpc_payment_success");
        scripts.clear();
        controller.pause().resume();
        assertEquals(Arrays.asList("SDK_PAUSE", "SDK_RESUME"), events());
    }

    @Test
    public void rewardAndShowHideReachTheGame() throws Exception {
        // Each page() call idles the looper, so the game output already holds the resulting lines
        // when it is read.
        startReady();
        page("userReward", "crystals", 25);
        page("show");
        page("hide");
        String game = gameOutput();
        assertTrue(game.contains("libhero: FunzayAdapter.giveBonus(crystals, 25)"));
        int shown = game.indexOf("libhero: FunzayAdapter.stateChanged(true)");
        // The search for stateChanged(false) starts at the index of stateChanged(true), so the
        // assertion also proves the order.
        assertTrue(shown >= 0 && game.indexOf("libhero: FunzayAdapter.stateChanged(false)", shown) > shown);
    }

    @Test
    public void pushBroadcastReachesThePage() throws Exception {
        startReady();
        // The push arrives as a c2dm RECEIVE broadcast requiring the SEND permission; its url
        // extra turns into a callback that calls FzClient.openURL with the JSON-escaped URL.
        controller.get().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("sender", "funzay").putExtra("fzmessage", "A gift for you").putExtra("title", "Funzay")
                .putExtra("url", "https://forum.example/gift"), "com.google.android.c2dm.permission.SEND");
        ShadowLooper.idleMainLooper();
        JSONObject notification = data("SHOW_NOTIFICATION");
        assertEquals("A gift for you", notification.getString("message"));
        assertEquals("Funzay", notification.getString("title"));
        assertTrue(notification.getString("callback").contains("FzClient.openURL(\"https:\\/\\/forum.example\\/gift\")"));

        // An image that names no resource is left out.
        controller.get().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("sender", "funzay").putExtra("fzmessage", "Another").putExtra("img_uri", "gift.png"),
                "com.google.android.c2dm.permission.SEND");
        // An img_uri that names no resource gives a notification with no image key, while the
        // message still arrives.
        ShadowLooper.idleMainLooper();
        assertEquals("Another", data("SHOW_NOTIFICATION").getString("message"));
        assertFalse(data("SHOW_NOTIFICATION").has("image"));
    }

    @Test
    public void newPushTokenReachesThePage() throws Exception {
        startReady();
        Application app = RuntimeEnvironment.getApplication();
        // startReady leads Main to start FzService with the sender id; Robolectric only records
        // started services, so the test builds the service itself from that intent.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FzService.class.getName(), request.getComponent().getClassName());
        assertEquals(Constants.GCM_SENDER_ID, request.getStringExtra(FzService.EXTRA_SENDER));
        // Handling the command makes the service start the REGISTER intent, which is checked next.
        FzService service = Robolectric.buildService(FzService.class, request).create().startCommand(0, 1).get();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(Constants.GCM_SENDER_ID, register.getStringExtra("sender"));

        // Google's answer.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"),
                "com.google.android.c2dm.permission.SEND");
        // The registration answer reaches three places: the page as UPDATE_PUSH_TOKEN, the
        // adapter's getPushToken, and the service, which then stops itself.
        ShadowLooper.idleMainLooper();
        assertEquals("token-42", data("UPDATE_PUSH_TOKEN").getString("token"));
        assertEquals("token-42", new FunzayAdapter().getPushToken());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backDismissesTheProgressView() throws Exception {
        startReady();
        // The page URL is saved before about:blank replaces it, so the assertion after Back can
        // show that Back reloaded the page.
        String page = shadowOf(view.getWebView()).getLastLoadedUrl();
        page("showProgress");
        assertNotNull(view.findViewWithTag(FzView.PROGRESS_VIEW_TAG));
        view.getWebView().loadUrl("about:blank");

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed: it removes the progress view, reloads the saved page URL, and tells
        // the game that the page opened and then closed.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNull(view.findViewWithTag(FzView.PROGRESS_VIEW_TAG));
        assertEquals(page, shadowOf(view.getWebView()).getLastLoadedUrl());
        String game = gameOutput();
        int shown = game.indexOf("libhero: FunzayAdapter.stateChanged(true)");
        assertTrue(shown >= 0 && game.indexOf("libhero: FunzayAdapter.stateChanged(false)", shown) > shown);

        // With the page shown, Back goes to the page.
        page("show");
        // With the page shown and no progress view, Back is passed to the page as the BACK event.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("BACK", events().get(events().size() - 1));
    }

    @Test
    public void pageRequestsAreAnswered() throws Exception {
        startReady();
        // A GIC call's result reaches its callback once.
        List<String> results = new ArrayList<>();
        // GICCall sends the page a CALL event carrying a token; the page's gicResult with that
        // token feeds results.
        view.getController().GICCall("getFriends", new JSONObject(), results::add);
        String token = data("CALL").getString("token");
        page("gicResult", token, "[1,2]");
        // A second result for a token that was already answered is dropped, so results holds only
        // the first one.
        page("gicResult", token, "[3]");
        assertEquals(Arrays.asList("[1,2]"), results);

        // The game answers a Facebook token request with its error.
        page("facebookToken", "fb-app", new JSONArray().put("email"), "onToken");
        // The Facebook token request is answered by calling the named callback with an error
        // object.
        assertTrue(scripts.contains(";onToken({\"error\":\"Not implemented yet\"});"));

        // A notification shown by the game keeps its place; a second one is told BUSY.
        page("showNotification", "Hello", "onNote");
        // Raising SHOW marks the first notification as being displayed, so the second request is
        // answered BUSY and the text stays "Hello".
        view.getNotification().raiseEvent(FzNotification.NotificationEvent.SHOW);
        page("showNotification", "Later", "onNote2");
        assertEquals("Hello", view.getNotification().getText());
        assertTrue(scripts.contains(";onNote2(FZ.Constants.NOTIFICATIONS.STATUS.BUSY);"));
    }
}
