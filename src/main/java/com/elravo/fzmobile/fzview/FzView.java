/*
 * Hosts the forum web page in a child FzWebView and wires the pieces around it: initView builds an
 * FzController, a WebViewController bridge and an FzReceiver, and init(values) picks the host and
 * storage, resets the bridge, exposes it to page scripts, reloads the page and starts a
 * LoginService. Login results flow back through loginCallback into the bridge as init state.
 * onResume and onPause, and attach and detach, register and unregister the receiver; onResume also
 * restarts login when no login cookie is found. setNotification keeps at most one notification at
 * a time and decides which one wins.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.base.ObservableComponent;
import com.elravo.fzmobile.cookie.WebCookieHandler;
import com.elravo.fzmobile.errors.LoginFailure;
import com.elravo.fzmobile.facebook.FacebookAuth;
import com.elravo.fzmobile.fzudid.UdidProvider;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.fzview.observer.FzObserverList;
import com.elravo.fzmobile.gcm.PushConfirm;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.service.GameValuesProvider;
import com.elravo.fzmobile.service.GameValuesWrapper;
import com.elravo.fzmobile.service.HostConfig;
import com.elravo.fzmobile.service.LoginService;
import com.elravo.fzmobile.util.Storage;
import com.elravo.fzmobile.webview.FzWebView;

import java.net.CookieHandler;
import java.net.URI;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Wrapper around Android WebView for Funzay web SDK.
 */
public final class FzView extends FrameLayout implements ObservableComponent<FzObserver> {

    @SuppressWarnings("javadoc")
    public static final String FZCLIENT_LOADED_MESSAGE = "fzclient_loaded";

    /**
     * Name under which init exposes the bridge to page scripts.
     */
    @SuppressWarnings("javadoc")
    public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

    /**
     * FzController.dismissProgressView looks up the progress child by this tag.
     */
    @SuppressWarnings("javadoc")
    public static final String PROGRESS_VIEW_TAG = "FzProgressView";

    public static final String FZCLIENT_READY_MESSAGE = "fzclient_ready";

    private static final Logger LOG = Logger.getLogger("FUNZAY");

    /**
     * The controller is created for every view, but the bridge and receiver are created only
     * outside edit mode, so they stay null in a layout editor.
     */
    private FzController controller;
    private WebViewController bridge;
    private FzReceiver receiver;

    /**
     * Null when the FzWebView constructor threw; init then returns false and hasLoginCookie
     * reports true.
     */
    private FzWebView webView;

    private FacebookAuth facebook = new FacebookAuth();

    private GameValuesProvider gameValues;

    /**
     * Non-null while a login attempt is unfinished; onSuccess clears it, so onResume and
     * retryLogin act only when login has not succeeded.
     */
    private LoginService loginService = null;
    private HostConfig hostConfig;
    private FzNotification notification = null;

    private FzObserverList observable = new FzObserverList();
    /**
     * Set by showFunzay, and null until then or after clearLocation.
     */
    private Constants.Location location = null;

    private LoginService.Callback loginCallback = new LoginService.Callback() {
        @Override
        public void onSuccess(JSONObject json) {
            getBridge().sendInitState(true, null, json);
            // Dropping the finished service lets a later onResume start a new login if the cookie
            // is gone.
            loginService = null;
        }

        @Override
        public void onError(Exception e) {
            // The service is kept on error so retryLogin can retry it.
            getBridge().sendInitState(false, e, null);
        }

        @Override
        public void onAuthenticated() {
            UdidProvider.register(getContext(), getHost());
            PushRegistrar.request(FzView.this);
        }
    };

    public FzView(Context context) {
        super(context);
        initView();
    }

    public FzView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public void addObserver(FzObserver o) {
        observable.addObserver(o);
    }

    /**
     * @return FzController instance for interacting with WebView.
     */
    public FzController getController() {
        return controller;
    }

    /**
     * @return Facebook instance for allowing login and get bridge to Funzay login system
     */
    public FacebookAuth getFacebook() {
        return facebook;
    }

    /**
     * Get access to game values during init.
     */
    public GameValuesProvider getGameValuesProvider() {
        return gameValues;
    }

    /**
     * Get host param, using internal logic for choose correct host.
     */
    public URI getHost() {
        if (gameValues == null) {
            throw new IllegalStateException("Call getHost before init");
        }
        // The HostConfig host is used only when a config exists, its debug flag is set and its
        // host is non-null; in every other case the game values host is returned.
        URI host = (hostConfig == null || !hostConfig.isDebug()) ? null : hostConfig.getHost();
        return host == null ? gameValues.getHost() : host;
    }

    /**
     * @return Current notification
     */
    public FzNotification getNotification() {
        return notification;
    }

    /**
     * @return Observable that allow adding FzObservers
     */
    public FzObserverList getObservable() {
        return observable;
    }

    /**
     * Initialize WebView with passed game values and start login service.
     * @param values Game values for startup funzay sdk
     * @return Status of initialization.
     */
    @SuppressLint("NewApi")
    public boolean init(GameValuesProvider values) {
        if (values == null) {
            throw new IllegalArgumentException("GameValuesProvider must be not null");
        }
        //cancel previous login attempt
        if (loginService != null) {
            loginService.cancel();
        }

        this.loginService = null;

        // hostConfig is read on the next line, before the getHost checks, because getHost consults
        // it.
        gameValues = new GameValuesWrapper(values);

        hostConfig = HostConfig.fromContext(getContext());

        if (getHost() == null || getHost().toString().length() == 0) {
            throw new IllegalArgumentException("Host is wrong URI");
        }
        // Any host other than production gets its own storage named from its hash, so data for
        // different hosts stays apart; a string hash of 255 would select "fzstorage_ff".
        if (!Constants.HOST_URI_PRODUCTION.toString().equals(getHost().toString())) {
            Storage.selectStorage(getContext(), "fzstorage_" + Integer.toHexString(getHost().toString().hashCode()));
        } else {
            Storage.selectDefaultStorage(getContext());
        }
        // Storage has already been selected, but without a WebView nothing else can run.
        if (webView == null) { //view did not init on creation
            LOG.log(Level.SEVERE, "Failed to init due to webview creation fail");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(hostConfig.isDebug());
        }

        // Loading is stopped and the bridge torn down and restored before it is exposed again, so
        // a repeated init starts with a fresh page load.
        webView.stopLoading(); //can call during work, so stop loading as soon as possible
        bridge.destroy();
        bridge.restoreConfirmations();

        webView.addJavascriptInterface(bridge, FzView.JAVASCRIPT_OBJECT_NAME);

        bridge.loadMainPage();

        // When offline, failure code 5 is reported at once, but login is still started; a later
        // connectivity change calls retryLogin.
        if (!receiver.isNetworkAvailable()) {
            getBridge().sendInitState(false, new LoginFailure(5, "No internet connection"), null);
        }

        loginService = new LoginService(getContext(), getGameValuesProvider());
        loginService.start(getHost(), loginCallback);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The context must be an Activity, or this cast throws ClassCastException.
        facebook.onActivityResult((Activity) getContext(), requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed when the controller handled it or removed the progress
            // view; otherwise default handling applies.
            if (getController().dismissProgressView()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Implement onPause for pausing webview and unregistering broadcast receiver,
     * this should be called from parent surface view or activity.
     * */
    public void onPause() {
        // In edit mode receiver and bridge are null.
        if (isInEditMode()) {
            return;
        }
        receiver.unregister();
        bridge.pause();
    }

    /**
     * Implement onResume for resumeing webview and register broadcast receiver,
     * this should be called from parent surface view or activity
     */
    public void onResume() {
        if (isInEditMode()) {
            return;
        }

        receiver.register();

        // Login restarts only after init has set gameValues, no "xld" cookie is present and no
        // attempt is pending.
        if (gameValues != null && !hasLoginCookie() && loginService == null) {
            loginService = new LoginService(getContext(), gameValues);
            loginService.start(getHost(), loginCallback);
        }
        bridge.resume();
    }

    /**
     * Remove observer passed by parameter.
     * @param o
     */
    @Override
    public void removeObserver(FzObserver o) {
        observable.removeObserver(o);
    }

    /**
     * Restart login service in case if previous login attempt was unsuccessful.
     */
    public void retryLogin() {
        // FzReceiver calls this when the network comes back; when still offline, failure code 5 is
        // reported, yet retry runs anyway.
        if (loginService != null) {
            if (!receiver.isNetworkAvailable()) {
                getBridge().sendInitState(false, new LoginFailure(5, "No internet connection"), null);
            }
            loginService.retry();
        }
    }

    /**
     * Open funzay forum WebView.
     */
    public void showFunzay() {
        this.showFunzay(null);
    }

    /**
     * Open funzay forum WebView.
     * @param location
     * @see Constants.Location
     */
    public void showFunzay(Constants.Location location) {
        // A null location is stored as PAGE_EMPTY, and it is stored even when the bridge is
        // inactive, so getLocation still returns it.
        this.location = (location == null) ? Constants.Location.PAGE_EMPTY : location;
        if (bridge.isActive()) {
            // In MessageFormat the quoted braces become literal braces, so location X gives
            // "{state:FZ.Constants.GIC_PAGES.X}".
            bridge.runScript(bridge.buildEvent(NativeEvent.NATIVE_SHOW_FUNZAY,
                    MessageFormat.format("'{'state:FZ.Constants.GIC_PAGES.{0}'}'", this.location)));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // register can be called repeatedly: the receiver's own flag stops duplicate filters,
            // but each call still syncs the push token and checks connectivity.
            receiver.register();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            receiver.unregister();
        }
        super.onDetachedFromWindow();
    }

    //------------------------hidden methods-----------------------------------------------------------------------------------------------------

    /**
     * @hide
     * @return Current destination of forum
     */
    Constants.Location getLocation() {
        return location;
    }

    /**
     * @hide
     * Get WebViewController associated with this view
     * @return WebViewController which contain communication logic
     */
    WebViewController getBridge() {
        return bridge;
    }

    /**
     * @hide
     * @return
     */
    FzWebView getWebView() {
        return webView;
    }

    /**
     * @hide
     */
    void clearLocation() {
        location = null;
    }

    /**
     * @hide
     */
    void setNotification(FzNotification notification) {
        // The same instance is a no-op. If the current one is shown, a new one gets BUSY and is
        // not stored. If the current one is not shown, it gets DISMISS when a non-null replacement
        // arrives, and the slot is replaced. Observers are notified only when the slot was empty.
        // A click first marks the notification not shown and then passes null here, which simply
        // clears the slot.
        if (this.notification == notification) {
            return;
        } else if (this.notification != null) {
            if (this.notification.isShown()) {
                if (notification != null) {
                    notification.raiseEvent(FzNotification.NotificationEvent.BUSY);
                }
            } else {
                if (notification != null) {
                    this.notification.raiseEvent(FzNotification.NotificationEvent.DISMISS);
                }
                this.notification = notification;
            }
        } else {
            this.notification = notification;
            getObservable().notifyNotification(this.notification);
        }
    }

    /**
     * Initialise the view
     */
    @SuppressLint("NewApi")
    private void initView() {
        // The controller is created before the WebView attempt, so getController is never null.
        controller = new FzController(this);
        try {
            webView = new FzWebView(getContext());
            // The WebView is added full size but starts invisible.
            webView.setVisibility(View.INVISIBLE);
            addView(webView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } catch (Exception e) {
            // The exception is swallowed; init reports the failure later by returning false.
            LOG.log(Level.SEVERE, "Failed to create WebView due to exception. SDK will be disabled till next relaunch",
                    e);
        }

        if (isInEditMode()) {
            return;
        }
        bridge = new WebViewController(this);
        receiver = new FzReceiver(this);
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, cookies are synced and session cookies are removed when the
                // view is created.
                CookieSyncManager.createInstance(getContext().getApplicationContext()).sync();
                CookieManager.getInstance().removeSessionCookie();
            }

            // CookieHandler.setDefault sets the process-wide default cookie handler used by
            // URLConnection, not just one for this view.
            CookieHandler.setDefault(new WebCookieHandler(getContext()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // From Honeycomb up to, but not including, Lollipop, the WebView renders on a
                // software layer.
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            PushConfirm.sendPushConfirmations(getContext());
        }
    }

    /**
     * @hide
     * @return true if the login cookie is present or there is no WebView
     */
    private boolean hasLoginCookie() {
        if (webView == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeExpiredCookie();
        }
        // getHost throws before init; onResume calls this only after gameValues is set.
        String cookie = CookieManager.getInstance().getCookie(getHost().toString());
        if (!TextUtils.isEmpty(cookie)) {
            // Each part has its spaces removed before the prefix check, so "a=1; xld=abc" matches
            // on "xld=abc".
            for (String part : cookie.split(";")) {
                if (part.replace(" ", "").startsWith("xld=")) {
                    return true;
                }
            }
        }
        return false;
    }

}
