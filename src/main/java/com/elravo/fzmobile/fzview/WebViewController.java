/*
 * Bridges the SDK web page and native code. Pages reach it through the JavaScript interface, where
 * command() maps a JSON method name to a CommandBase subclass from the registry and starts it, and
 * where onJsEvent() receives ready, loaded and confirmation events. Native code talks back by
 * building FZ.Events.Dispatcher.trigger(...) scripts and running them in the web view. Scripts
 * sent before the page reports ready wait in a queue that is replayed on ready. Scripts tied to a
 * confirmation event are persisted and re-run on ready and on resume until the page confirms them.
 */
package com.elravo.fzmobile.fzview;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.LocaleStrings;
import com.elravo.fzmobile.StubPageTemplates;
import com.elravo.fzmobile.command.registry.CommandRegistry;
import com.elravo.fzmobile.command.registry.DefaultCommandRegistry;
import com.elravo.fzmobile.common.ValueHolder;
import com.elravo.fzmobile.errors.LoginFailure;
import com.elravo.fzmobile.util.DeviceInfo;
import com.elravo.fzmobile.util.Storage;
import com.elravo.fzmobile.http.HttpFailure;
import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.WebViewListener;
import com.elravo.fzmobile.fzview.observer.Observable;

import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для контроллинга веб-страницы самого SDK
 */
public class WebViewController implements WebViewListener, FzClientObserver {

    /**
     * Lifecycle flags shared between the JavaScript-interface thread and the main thread, hence
     * volatile holders: pageLoaded is set by the loaded event and ready by the ready event, and
     * destroy() clears both.
     */
    private final Logger logger;
    private CommandRegistry commands;
    private boolean eventsAllowed;
    private JSONObject initResult;
    private volatile ValueHolder<Boolean> pageLoaded;
    private volatile ValueHolder<Boolean> ready;
    private Observable<FzClientObserver> observers;
    private FzView fzView;
    /**
     * Scripts held by runOrQueue() until ready, in insertion order; a synchronized list because
     * adds can come from any thread.
     */
    private List<String> pendingScripts;
    /**
     * Maps a confirmation event name to the script awaiting it; a second script for the same event
     * replaces the first. The whole map is persisted on each change so restoreConfirmations() can
     * reload it.
     */
    private ConcurrentHashMap<String, String> confirmations;
    /**
     * Bound to the main looper so runOnMainThread() can compare threads and post work there.
     */
    private Handler handler;

    /**
     * Last root-versus-visible height difference already reported, so a layout pass with an
     * unchanged difference sends no keyboard event.
     */
    private int lastKeyboardHeight = 0;
    
    public WebViewController(FzView fzView) {
        this.logger = Logger.getLogger("WebViewController");
        this.commands = new DefaultCommandRegistry();
        this.eventsAllowed = false;
        this.initResult = null;
        this.pageLoaded = new ValueHolder<Boolean>(Boolean.FALSE);
        this.ready = new ValueHolder<Boolean>(Boolean.FALSE);
        this.observers = new Observable<FzClientObserver>();
        this.pendingScripts = Collections.synchronizedList(new LinkedList<String>());
        this.confirmations = new ConcurrentHashMap<String, String>();
        this.fzView = fzView;
        // Registers itself under FzView.JAVASCRIPT_OBJECT_NAME so page scripts can call command()
        // and hideNotificationById(), and as the web view listener so page and JS events arrive
        // here. Nothing is wired when the view has no web view.
        this.handler = new Handler(Looper.getMainLooper());
        FzWebView webView = fzView.getWebView();
        if (webView != null) {
            webView.addJavascriptInterface(this, FzView.JAVASCRIPT_OBJECT_NAME);
            webView.setListener(this);

            getObservers().addObserver(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Keyboard detection only runs once the page has loaded and the web view
                        // is visible, so no event reaches a page that cannot handle it yet.
                        if (getWebView() != null
                                && getWebView().getVisibility() == View.VISIBLE
                                && pageLoaded.get()) {

                            Rect r = new Rect();

                            getWebView().getWindowVisibleDisplayFrame(r);

                            // The gap between the root view height and the visible window frame is
                            // taken as the keyboard height, in pixels.
                            int heightDiff = (getWebView().getRootView().getHeight() - r.height());

                            if (heightDiff != lastKeyboardHeight) {

                                // Gaps of 100 px or less, such as system bars, count as no
                                // keyboard.
                                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...

                                    try {
                                        // Converts the visible bottom edge from pixels to
                                        // density-independent units: r.bottom 1200 at density 2.0
                                        // gives 600.
                                        int bottom = Math.round(r.bottom / getContext().getResources().getDisplayMetrics().density);
                                        runScript(buildEvent(NativeEvent.NATIVE_SOFT_KEYBOARD, new JSONObject()
                                                .put("visible", true)
                                                .put("bottom", bottom)));
                                    } catch (JSONException ex) {
                                        logger.log(
                                                Level.SEVERE,
                                                "JSON serialization error on emitting keyboard",
                                                ex);
                                    }

                                } else {

                                    try {
                                        runScript(buildEvent(NativeEvent.NATIVE_SOFT_KEYBOARD, new JSONObject()
                                                .put("visible", false)));
                                    } catch (JSONException ex) {
                                        logger.log(
                                                Level.SEVERE,
                                                "JSON serialization error on emitting keyboard",
                                                ex);
                                    }

                                }

                                // Recorded even when serialization failed, so the same height is
                                // not retried on the next layout pass.
                                lastKeyboardHeight = heightDiff;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Обработать js команду
     * @param commandText строка для вызываемого метода вместе с параметрами в
     * JSON формате
     */
    @JavascriptInterface
    public void command(String commandText) {
        // Expects text like {"method":"name","params":[...]}; params may be absent, in which case
        // the command sees zero arguments.
        try {
            JSONObject data = new JSONObject(commandText);
            String commandName = data.optString("method");
            JSONArray params = data.optJSONArray("params");

            if (commandName != null) {
                logger.log(Level.FINE, "command: calling method " + commandName);
                // The registry maps method names to command classes; a fresh instance is made for
                // every call, so commands keep no state between calls.
                Class<? extends CommandBase> commandImpl = commands.getCommands().get(commandName);

                if (commandImpl != null) {

                    try {
                        // newInstance() needs a public no-argument constructor; any failure here
                        // or thrown synchronously from start() is logged under the class name.
                        CommandBase impl = commandImpl.newInstance();
                        impl.start(this, commandName, params);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Can't instantiate command " + commandImpl.getCanonicalName(), ex);
                    }
                } else {
                    logger.log(Level.SEVERE, "Command not found " + commandName);
                }
            }
        } catch (JSONException ex) {
            // Only the first 200 characters of malformed input are logged.
            logger.log(Level.SEVERE, "Invalid command: " + commandText.substring(0, Math.min(commandText.length(), 200)), ex);
        }
    }

    /**
     * Выполнить js код на странице
     * @param source js код
     */
    public void runScript(String source) {
        FzWebView webView = getWebView();
        if (webView != null) {
            webView.executeScript(source);
        }
    }

    /**
     * Добавить js код, выполняемый до подтверждения получения события из JS
     * @param script js код
     * @param confirmationEvent имя события из JS, подтверждающего получение
     */
    public void addConfirmation(String script, String confirmationEvent) {
        // Empty scripts are ignored. With a confirmation event the script is stored and persisted
        // before running, so it survives a restart even if the page never confirms it.
        if (!TextUtils.isEmpty(script)) {
            if (!TextUtils.isEmpty(confirmationEvent)) {
                confirmations.put(confirmationEvent, script);
                Storage.save(getContext(), FzController.CONFIRM_JS_KEY, confirmations);
                // Before ready, the stored script is not run here; onJsEvent() runs every stored
                // confirmation once the page reports ready.
                if (isReady()) {
                    runScript(script);
                }
            } else {
                // здесь нет подтверждений, просто запускаем
                runOrQueue(script);
            }
        }
    }

    /**
     * Выполнить или добавить js код в очередь на выполнение по готовности SDK
     * @param script js код скрипта
     */
    public void runOrQueue(String script) {
        // Before ready the script waits in pendingScripts; onJsEvent() flushes it in order when
        // the ready event arrives.
        if (!TextUtils.isEmpty(script)) {
            if (!isReady()) {
                pendingScripts.add(script);
            } else {
                runScript(script);
            }
        }
    }

    /**
     * Получить статус возможности SDK принимать события извне
     * @return true если SDK принимает события
     */
    public boolean areEventsAllowed() {
        return eventsAllowed;
    }

    /**
     * Установить статус возможности SDK принимать события извне
     * @param value true если SDK принимает события
     */
    public void setEventsAllowed(boolean value) {
        // The flag is stored at once, while the CHANGE_ALLOW_OFFERS event carrying {"state":value}
        // is queued until the page is ready.
        eventsAllowed = value;
        try {
            runOrQueue(buildEvent(NativeEvent.NATIVE_CHANGE_ALLOW_OFFERS, new JSONObject().put("state", value)));
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "Can't serialize object in WebViewController.setEventsAllowed", ex);
        }
    }

    /**
     * Получить внутренний обработчик {@link FzClientObserver событий} FZ SDK
     * @return внутренний обработчик
     */
    public Observable<FzClientObserver> getObservers() {
        return observers;
    }

    @JavascriptInterface
    public void hideNotificationById(int id) {
        // Exposed to page scripts; cancels a system notification by its id.
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    public boolean isActive() {
        // True from the loaded event onward, or once ready, whichever comes first, until
        // destroy().
        return pageLoaded.get() || ready.get();
    }

    public boolean isReady() {
        return ready.get();
    }

    @Override
    public boolean handleBack() {
        boolean handled = false;

        FzWebView currentWebView = getWebView();

        // Back is consumed only when the loaded page is visible; the BACK event is sent and true
        // returned whatever the page does with it, otherwise the caller keeps default handling.
        if (currentWebView != null
                && currentWebView.getVisibility() == View.VISIBLE
                && pageLoaded.get()) {

            runScript(buildEvent(NativeEvent.NATIVE_BACK));

            handled = true;
        }

        return handled;
    }

    @Override
    public void onHttpError(FzWebView view, String url, int httpStatus) {
        logger.log(Level.SEVERE, MessageFormat.format("Http error {0} occured on loading url {1}", httpStatus, url));
    }

    /**
     * Обработать js-событие
     * @param eventName имя синтетического события
     */
    @Override
    public void onJsEvent(String eventName) {
        // Ready handling: the flag is set first so scripts added from now on run directly, then
        // SDK_START, then queued scripts in order, then every unconfirmed script.
        if (eventName.equals(FzView.FZCLIENT_READY_MESSAGE)) {
            ready.set(true);

            runScript(buildEvent(NativeEvent.NATIVE_SDK_START));
            
            for (String pendingScript : pendingScripts) {
                runScript(pendingScript);
            }
            
            pendingScripts.clear();
            
            for (String script : confirmations.values()) {
                runScript(script);
            }
            
        } else if (eventName.equals(FzView.FZCLIENT_LOADED_MESSAGE)) {
            // Loaded handling sends the connection state, the init result if sendInitState()
            // already ran, and the target page if a location is set, before pageLoaded becomes
            // true.
            try {
                runScript(
                        buildEvent(
                        NativeEvent.NATIVE_CHANGE_CONNECTION_STATE,
                        new JSONObject().put("state", DeviceInfo.getConnectionState(getContext()))));
            } catch (JSONException ex) {
                logger.log(
                        Level.SEVERE,
                        "JSON serialization error on launching CHANGE_CONNECTION_STATE event",
                        ex);
            }
            
            if (initResult != null) {
                runScript(buildEvent(NativeEvent.NATIVE_SDK_INIT, initResult));
            }

            if (fzView.getLocation() != null) {
                // Quoted braces in the MessageFormat pattern are literal, so location X yields the
                // object text {state:FZ.Constants.GIC_PAGES.X}.
                runScript(buildEvent(
                        NativeEvent.NATIVE_SHOW_FUNZAY,
                        MessageFormat.format(
                        "'{'state:FZ.Constants.GIC_PAGES.{0}'}'",
                        fzView.getLocation())));
            }
            
            pageLoaded.set(true);
        } else if (confirmations.containsKey(eventName)) {
            // Any other event name that matches a stored confirmation removes that script and
            // persists the smaller map, so it is no longer replayed.
            confirmations.remove(eventName);
            Storage.save(getContext(), FzController.CONFIRM_JS_KEY, confirmations);
        }
    }

    @Override
    public void onPageFinished(FzWebView view, String url) {
    }

    @Override
    public void onPageStarted(FzWebView view, String url, Bitmap favicon) {
    }

    /**
     * Pause and resume events reach only a ready page.
     */
    public void pause() {
        if (isReady()) {
            runScript(buildEvent(NativeEvent.NATIVE_SDK_PAUSE));
        }
    }

    public void resume() {
        if (isReady()) {
            runScript(buildEvent(NativeEvent.NATIVE_SDK_RESUME));
            // Resume replays unconfirmed scripts, giving the page another chance to confirm them.
            for (String script : confirmations.values()) {
                runScript(script);
            }
        }
    }

    /**
     * Сбросить состояние готовности страницы и расположение в {@link FzView}
     */
    public void destroy() {
        // After this, isActive() and isReady() report false, new scripts queue again, and keyboard
        // and back handling stop until the next load and ready events.
        ready.set(false);
        pageLoaded.set(false);
        fzView.clearLocation();
    }

    /**
     * Построить нативное событие
     * @param eventId нативное событие
     * @return строка для эмуляции со знаком ";" на конце
     */
    public String buildEvent(NativeEvent eventId) {
        // For BACK this yields FZ.Events.Dispatcher.trigger(FZ.Constants.EVENTS.NATIVE.BACK); a
        // null event gives null.
        String result = null;
        if (eventId != null) {
            result = buildTriggerJs(eventId.toString(), null);
        }
        return result;
    }

    /**
     * Построить нативное событие с данными
     * @param eventId нативное событие
     * @param data данные события
     * @return строка для эмуляции со знаком ";" на конце
     */
    public String buildEvent(NativeEvent eventId, Object data) {
        String result = null;
        if (eventId != null) {
            // The data's toString() text is inserted as JavaScript source, so a JSONObject becomes
            // an object literal and null data becomes the literal null.
            result = buildTriggerJs(eventId.toString(), data == null ? "null" : data.toString());
        }
        return result;
    }

    /**
     * Получить контекст {@link FzView}
     * @return контекст {@link FzView}
     */
    protected Context getContext() {
        return getFzView().getContext();
    }

    /**
     * Получить {@link FzView} 
     * @return instance {@link FzView}
     */
    FzView getFzView() {
        return fzView;
    }

    FzWebView getWebView() {
        return getFzView().getWebView();
    }

    void loadMainPage() {
        if (getWebView() != null) {
            try {
                // Builds /gic4/?os=android&language=...&consumerKey=... and resolves it against
                // the host; the absolute path replaces any path on the host URI.
                URI host = fzView.getHost();
                StringBuilder query = new StringBuilder("?");

                query.append("os=android");

                query.append("&").append("language=").append(URLEncoder.encode(DeviceInfo.getLanguage(), "utf-8"));

                query.append("&").append("consumerKey=").append(fzView.getGameValuesProvider().getConsumerKey());
                
                URI fullPageUrl = host.resolve("/gic4/" + query);
                // Any load in progress is stopped before the new page starts.
                getWebView().stopLoading();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getWebView().loadUrl(fullPageUrl.toString());
                } else {
                    logger.log(
                            Level.SEVERE,
                            MessageFormat.format("Android version {0} not supported. Stub page will be loaded", Build.VERSION.SDK_INT));
                    // Below Ice Cream Sandwich, a stub page is shown instead, with its
                    // placeholders replaced by localized strings and the host as base URL.
                    String template = StubPageTemplates.getStubPage();
                    template = template.replace("BACK_TO_GAME", LocaleStrings.getString(getContext(), LocaleStrings.StringKey.FUNZAY_BACKTOGAME_BUTTON)).
                            replace("ERROR_MESSAGE", LocaleStrings.getString(getContext(), LocaleStrings.StringKey.FUNZAY_UNSUPPORTED_ERROR)).
                            replace("OK_MESSAGE", LocaleStrings.getString(getContext(), LocaleStrings.StringKey.FUNZAY_OK_BUTTON));
                    getWebView().loadDataWithBaseURL(fzView.getHost().toString(), template, "text/html", "UTF-8", null);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
            }
        }
    }

    /**
     * Wraps the name in single quotes as a JavaScript string, so ("x", null) yields
     * FZ.Events.Dispatcher.trigger('x', null);
     */
    String buildEventByName(String eventId, Object data) {
        String result = null;
        if (!TextUtils.isEmpty(eventId)) {
            result = buildTriggerJs("'" + eventId + "'", data == null ? "null" : data.toString());
        }
        return result;
    }

    /**
     * Runs inline on the main thread, otherwise posts to it; calls arriving through the JavaScript
     * interface come on a WebView background thread and are therefore posted.
     */
    void runOnMainThread(Runnable command) {
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            command.run();
        } else {
            handler.post(command);
        }
    }

    /**
     * The result is kept so the loaded event can send it if the page is not loaded yet; otherwise
     * it is sent now, so the page gets it in either order.
     */
    void sendInitState(boolean success, Exception error, JSONObject payload) {
        try {

            initResult = new JSONObject().put("success", success);

            // An error object is added only on failure with a LoginFailure or HttpFailure; other
            // failure types send just success false. The data branch runs whenever the error is
            // null or success is true.
            if (error != null && !success) {
                if (error instanceof LoginFailure) {
                    initResult.put("error", new JSONObject().put("code", ((LoginFailure) error).getCode()).
                            put("message", error.getMessage()).
                            put("class", "LoginFailedException"));
                } else if (error instanceof HttpFailure) {
                    initResult.put("error", new JSONObject().put("code", ((HttpFailure) error).getCode()).
                            put("message", error.getMessage()).
                            put("class", "HttpException"));
                }
            } else {
                initResult.put("data", payload);
            }

            if (pageLoaded.get()) {
                runScript(buildEvent(NativeEvent.NATIVE_SDK_INIT, initResult));
            }
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, "JSONSerialization error on serializing init state", ex);
        }
    }

    void restoreConfirmations() {
        // Forgets any earlier init result so a reload does not resend stale init state.
        initResult = null;
        try {
            // Any load failure, including a stored object of another type, falls back to an empty
            // map.
            confirmations = (ConcurrentHashMap<String, String>) Storage.load(getContext(), FzController.CONFIRM_JS_KEY);
        } catch (Exception ex) {
            confirmations = new ConcurrentHashMap<String, String>();
        }
    }

    /**
     * Построить js код события
     * @param eventId js код события
     * @param data данные события
     * @return js код с завершающей ";"
     */
    private String buildTriggerJs(String eventId, String data) {
        // U+2028 and U+2029 end lines in JavaScript source and would break the script if left raw
        // inside a string literal, so both are escaped.
        if (data != null) {
            data = data.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        }
        return MessageFormat.format(
                "FZ.Events.Dispatcher.trigger({0}{1});",
                eventId,
                data == null ? "" : ", " + data);
    }
}
