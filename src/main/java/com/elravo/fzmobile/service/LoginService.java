/*
 * Runs the Funzay login on its own thread and posts the outcome to the main looper. start records
 * the host and callback and launches the thread, and retry launches it again with the same host.
 * cancel sets a flag that is checked before a launch and again before delivery. login builds a
 * URL-encoded form from the game's values and three stored controller keys and POSTs it. Any
 * status but 200 is an HttpFailure, and an error object in the JSON is a LoginFailure.
 */
package com.elravo.fzmobile.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elravo.fzmobile.errors.LoginFailure;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.http.HttpFailure;
import com.elravo.fzmobile.util.Storage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Logs the player in to the Funzay host, off the UI thread: one POST to /gic4/login with the game's values
 * and what the controller stored. The host's answer sets the login cookie (through the default
 * CookieHandler); the callback hears the result on the main thread.
 */
public class LoginService {

    /** Hears the login's result, on the main thread. */
    public interface Callback {
        void onSuccess(JSONObject json);

        void onError(Exception e);

        /** The host accepted the login; onSuccess follows. */
        void onAuthenticated();
    }

    private static final int TIMEOUT_MS = 15000;
    private static final Logger LOG = Logger.getLogger("FzLogin");

    private final Context context;
    private final GameValuesProvider values;
    /**
     * Bound to the main looper, so the callbacks run on the UI thread whichever thread finished
     * the login.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * host and callback are written under the object's lock by start and read by run; host stays
     * null until start, which is what retry checks.
     */
    private URI host = null;
    private Callback callback = null;
    private Thread thread = null;
    /**
     * volatile because cancel writes the flag on the caller's thread while the main thread reads
     * it in the posted runnable.
     */
    private volatile boolean cancelled = false;

    public LoginService(Context context, GameValuesProvider values) {
        this.context = context;
        this.values = values;
    }

    /**
     * A start while a login runs does not restart it: run returns early and the thread keeps the
     * host it copied, but its result goes to the new callback, since the field is read at
     * delivery.
     */
    public synchronized void start(URI host, Callback callback) {
        this.host = host;
        this.callback = callback;
        run();
    }

    /** Runs the login again, unless it is running or was cancelled. */
    public synchronized void retry() {
        // Before any start, host is null and retry does nothing.
        if (host != null) {
            run();
        }
    }

    /** Stops the login: its result is not delivered. */
    public synchronized void cancel() {
        // Once set, the flag is never cleared, so this service never runs a login again.
        cancelled = true;
        if (thread != null) {
            // The interrupt does not by itself stop delivery; the cancelled check in the posted
            // runnable drops the result.
            thread.interrupt();
        }
    }

    private void run() {
        // A live thread means a login is in flight, so a second start or retry is ignored and no
        // parallel request is sent.
        if (cancelled || (thread != null && thread.isAlive())) {
            return;
        }
        // Copied so the thread uses this host even if start later changes the field.
        final URI loginHost = host;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                login(loginHost);
            }
        }, "FzLogin");
        thread.start();
    }

    private void login(URI loginHost) {
        LOG.info("Login to " + loginHost);
        JSONObject answer = null;
        Exception error = null;
        HttpURLConnection connection = null;
        try {
            // The form starts with os=android, and each later field is appended with a leading &
            // only when its value is non-null.
            StringBuilder form = new StringBuilder("os=android");
            add(form, "consumerKey", values.getConsumerKey());
            add(form, "consumerSecret", values.getConsumerSecret());
            add(form, "version", values.getGameVersion());
            add(form, "level", values.getPlayerLevel());
            add(form, "supportId", values.getSupportId());
            // The three stored controller keys are sent under their own names; a key that Storage
            // returns as null is left out.
            add(form, FzController.SUPPORT_ID_KEY, Storage.getString(context, FzController.SUPPORT_ID_KEY));
            add(form, FzController.SUPPORT_EXTRA_KEY, Storage.getString(context, FzController.SUPPORT_EXTRA_KEY));
            add(form, FzController.IS_CHEATER_KEY, Storage.getString(context, FzController.IS_CHEATER_KEY));

            // An absolute path replaces any path in the host URI, so only its scheme, host and
            // port are kept.
            connection = (HttpURLConnection) loginHost.resolve("/gic4/login").toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // setDoOutput turns the request into a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // Any status but 200, other 2xx codes included, becomes an HttpFailure carrying the
            // status code.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpFailure(status, "Login answered " + status + " " + connection.getResponseMessage());
            }
            answer = new JSONObject(read(connection.getInputStream()));
            // A 200 answer can still refuse the login with an error object; its code and message
            // become a LoginFailure, as 0 and an empty string when absent.
            JSONObject refusal = answer.optJSONObject("error");
            if (refusal != null) {
                throw new LoginFailure(refusal.optInt("code"), refusal.optString("message"));
            }
        } catch (Exception e) {
            // Every failure, from encoding through parsing, lands here and is delivered to onError
            // as the original exception.
            LOG.log(Level.WARNING, "Login failed: " + e);
            error = e;
        } finally {
            // disconnect runs on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        final JSONObject json = answer;
        final Exception failure = error;
        // The result is posted even after a cancel; the check inside the runnable drops it, which
        // also covers a cancel that comes after posting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    // Both calls run in one runnable, so no other main-thread work runs between
                    // onAuthenticated and onSuccess.
                    callback.onAuthenticated();
                    callback.onSuccess(json);
                }
            }
        });
    }

    /**
     * Example: name version with value 1.2 b appends &version=1.2+b, since URLEncoder turns the
     * space into + and keeps the dot.
     */
    private static void add(StringBuilder form, String name, String value) throws Exception {
        if (value != null) {
            form.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the body in 4096-byte chunks until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the answer declares.
        return bytes.toString("UTF-8");
    }
}
