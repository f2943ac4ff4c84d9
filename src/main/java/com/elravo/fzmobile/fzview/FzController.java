package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.errors.UdidException;
import com.elravo.fzmobile.fzudid.UdidProvider;
import com.elravo.fzmobile.fzview.observer.GICCallCallback;
import com.elravo.fzmobile.fzview.observer.Observable;
import com.elravo.fzmobile.util.Storage;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is api to native layer.
 */
@SuppressWarnings("JavadocReference")
public final class FzController {

    @SuppressWarnings("javadoc")
    static public final String BUNDLE_INFO_KEY = "currentBundle";

    @SuppressWarnings("javadoc")
    static public final String SUPPORT_EXTRA_KEY = "supportExtra";

    @SuppressWarnings("javadoc")
    static public final String SUPPORT_ID_KEY = "inGamePlayerId";

    @SuppressWarnings("javadoc")
    static public final String CONFIRM_JS_KEY = "confirmationJs";

    static public final String IS_CHEATER_KEY = "inPlayerCheater";

    final private Logger LOG = Logger.getLogger("FzController");

    final private FzView fzView;

    private Observable<ResultObserver> observers = new Observable<ResultObserver>();

    private static final AtomicLong callNumber = new AtomicLong();

    /**
     * Every result reaches every observer; each observer checks the token itself and ignores
     * results meant for other calls.
     */
    interface ResultObserver {
        /**
         * @hide
         * Dispatch result to GICCall callback
         */
        public void onResult(String token, String result);
    }

    /**
     * Could be called before FzView will be initialized
     * @return uniq id for current player
     * @throws UdidException
     * */
    public String getUDID() throws UdidException {
        return UdidProvider.getUdid();
    }

    /**
     * Starts to run JS event on WebView side.
     * @param method - GIC method name
     * @param arguments - GIC arguments
     * @param callback - callback which calls when await for result
     * @hide
     */
    public void GICCall(String method, Object arguments, final GICCallCallback callback) {
        String token = null;
        if (callback != null) {
            // The token pairs a result with this call. It is the method name plus the current time
            // in ms and a call number, so two calls in the same millisecond differ. MessageFormat
            // applies locale grouping to the numbers, so 1234567 becomes "1,234,567" in an English
            // locale.
            token = MessageFormat.format("FzController.GICCall.{0}#{1}#{2}", method, System.currentTimeMillis(), callNumber.incrementAndGet());
            final String expectedToken = token;
            observers.addObserver(new ResultObserver() {
                @Override
                public void onResult(String token, String result) {
                    if (expectedToken.equals(token)) {
                        callback.callbackResult(result);
                        // The observer detaches after its first matching result, so the callback
                        // fires at most once.
                        observers.removeObserver(this);
                    }
                }
            });
        }
        try {
            // Without a callback the token is null, and org.json drops keys put with a null value,
            // so the event then carries no "token".
            fzView.getBridge().runOrQueue(fzView.getBridge().buildEvent(NativeEvent.NATIVE_CALL,
                    new JSONObject()
                            .put("method", method)
                            .put("arguments", arguments)
                            .put("token", token)));
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Serialization error in GICCall", e);
        }
    }

    /**
     * Dispatch result to observers
     */
    void dispatchResult(String token, String result) {
        // Results whose token matches no pending call reach every observer and are ignored by all
        // of them.
        for (ResultObserver l : observers.getObservers()) {
            l.onResult(token, result);
        }
    }

    /**
     * Launch JS event on WebView side by name.
     * @param eventName The event name
     * @param data The data to include in event
     * @deprecated
     */
    @Deprecated
    public void launchEvent(String eventName, String data) {
        fzView.getBridge().runOrQueue(fzView.getBridge().buildEventByName(eventName, data));
    }

    /**
     * Send payment data to server.
     * @param productId Internal product name
     * @param isoCurrency Player currency code (ISO 4217). e.g 'USD'
     * @param price Amount of player currency
     * @param subjectCurrency Internal currency code
     * @param subjectAmount Amount of subjectCurrency
     */
    public void savePayment(String productId, String isoCurrency, Double price, String subjectCurrency, Double subjectAmount) {
        // Only productId is checked explicitly. Price and subjectAmount must also be non-null,
        // because unboxing them with doubleValue throws.
        if (productId == null) {
            throw new NullPointerException("productId must not be null");
        }
        try {
            // This goes through addConfirmation with the name "rpc_payment_success" rather than
            // through runOrQueue.
            fzView.getBridge().addConfirmation(fzView.getBridge().buildEvent(NativeEvent.NATIVE_SAVE_PAYMENT,
                    new JSONObject()
                            .put("productId", productId)
                            .put("isoCurrency", isoCurrency)
                            .put("price", price.doubleValue())
                            .put("subjectCurrency", subjectCurrency)
                            .put("subjectAmount", subjectAmount.doubleValue())), "rpc_payment_success");
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Serialization error on savePayment", e);
        }
    }

    /**
     * Set player as cheater.
     * @param isCheater
     */
    public void setIsCheater(boolean isCheater) {
        try {
            fzView.getBridge().runOrQueue(fzView.getBridge().buildEvent(NativeEvent.NATIVE_SET_IS_CHEATER,
                    new JSONObject().put("state", isCheater)));
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Serialization error on setIsCheater", e);
        }
        // The value is stored even when the event failed to serialize. It is kept as the text
        // "true" or "false".
        Storage.putValue(fzView.getContext(), IS_CHEATER_KEY, isCheater ? "true" : "false");
    }

    /**
     * Set player level.
     * @param level
     */
    public void setPlayerLevel(int level) {
        try {
            fzView.getBridge().runOrQueue(fzView.getBridge().buildEvent(NativeEvent.NATIVE_SET_PLAYER_LEVEL,
                    new JSONObject().put("level", level)));
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Serialization error on setPlayerLevel", e);
        }
    }

    /**
     * Allow pushes from WebView.
     * @param allowed
     */
    public void setPushesAllowed(boolean allowed) {
        fzView.getBridge().setEventsAllowed(allowed);
    }

    /**
     * Set player supportExtra
     * @param extra
     */
    public void setSupportExtra(String extra) {
        Storage.putString(fzView.getContext(), SUPPORT_EXTRA_KEY, extra);
    }

    /**
     * Set player supportId.
     * @param id
     */
    public void setSupportId(String id) {
        Storage.putString(fzView.getContext(), SUPPORT_ID_KEY, id);
        LOG.log(Level.FINE, "Set support id to " + id);
    }

    /**
     * Show forum.
     */
    public void showFunzay() {
        fzView.showFunzay();
    }

    /**
     * Show forum.
     * @param location
     * @see Constants.Location
     */
    public void showFunzay(Constants.Location location) {
        fzView.showFunzay(location);
    }

    /**
     * Update push token for current player.
     * @param token
     */
    public void updatePushToken(String token) {
        // Same rule as savePayment: a null token throws before anything is sent.
        if (token == null) {
            throw new NullPointerException("token must not be null");
        }
        try {
            fzView.getBridge().addConfirmation(fzView.getBridge().buildEvent(NativeEvent.NATIVE_UPDATE_PUSH_TOKEN,
                    new JSONObject()
                            .put("token", token)), "rpc_token_update_sucess");
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Serialization error in updatePushToken", e);
        }
    }

    /**
     * FzView.initView builds this before the WebView, so every view has a controller even when
     * WebView creation fails.
     */
    public FzController(FzView view) {
        if (view == null) {
            throw new NullPointerException("fzView must not be null");
        }
        fzView = view;
    }

    /**
     * @hide
     * Dismiss forum progress view.
     * @return Did progress view dissmissed
     */
    boolean dismissProgressView() {
        boolean res = true;
        // The bridge gets the back press first. When it consumes the press, the progress view is
        // left in place.
        if (fzView.getBridge().handleBack()) {
            return res;
        }
        final View progress = fzView.findViewWithTag(FzView.PROGRESS_VIEW_TAG);
        if (progress != null) {
            // Removing the progress view also reloads the main page and tells observers it was
            // dismissed.
            fzView.getBridge().loadMainPage();
            fzView.removeView(progress);
            fzView.getObservable().notifyProgressDismissed();
        } else {
            // Returning false lets onKeyDown fall back to default back handling.
            res = false;
        }
        return res;
    }

}
