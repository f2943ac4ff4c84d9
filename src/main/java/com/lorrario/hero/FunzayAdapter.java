package com.lorrario.hero;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.gcm.GCMRegistrar;

/**
 * @apiNote Funzay SDK API.
 */
public class FunzayAdapter {

    /**
     * Callers other than enableNotifications need a MainActivity instance with a non-null Funzay
     * view.
     */
    private FzView getView() {
        MainActivity act = (MainActivity) MainActivity.getInstance();
        return act != null ? act.getFunzayView() : null;
    }

    /**
     * @apiNote Calling this method you allow or disallow Funzay to show push notifications.
     *
     * @param flag If True notifications will be shown.
     */
    public void enableNotifications(boolean flag) {
        FzView view = getView();
        // Without a view the setting is dropped, not stored for later.
        if (view != null) {
            view.getController().setPushesAllowed(flag);
        }
    }

    /**
     * @apiNote Set player's level.
     *
     * @param level Player's level.
     */
    public void setPlayerLevel(int level) {
        getView().getController().setPlayerLevel(level);
    }

    /**
     * @apiNote Reports a payment to Funzay.
     *
     * @param productId Product Identifier.
     * @param isoCode Iso Code of the currency paid in.
     * @param price Price in provided Iso Code.
     * @param subjectCurrency What user buys.
     * @param amount Amount of subjectCurrency bought.
     */
    public void savePayment(final String productId, final String isoCode,
                            final double price, final String subjectCurrency,
                            final double amount) {
        getView().getController().
                savePayment(productId, isoCode,
                        price,subjectCurrency,
                        amount);
    }

    /**
     * @apiNote Method to show offers to player.
     */
    public void showFunzay() {
        getView().getController().showFunzay(Constants.Location.PAGE_EMPTY);
    }

    /**
     * @return Token or null.
     */
    public String getPushToken() {
        String regId = null;
        // A missing activity or any exception yields null instead of an error.
        try {
            if(MainActivity.getInstance() != null) {
                regId = GCMRegistrar.getRegistrationId(MainActivity.getInstance());
            }
        } catch (Exception e) {
        }
        return regId;
    }

    /**
     * @exclude Native code should implement this method.
     */
    public native static void giveBonus(final String currency, final int amount);

    /**
     * @exclude Native code should implement this method.
     */
    public native static void stateChanged(final boolean visible);
}
