package com.elravo.fzmobile.gcm;

import android.content.Context;

/**
 * Confirmations of Funzay pushes that arrived while no Funzay view was there to take them.
 */
public final class PushConfirm {

    /**
     * Sends the confirmations kept since the last view. In this program pushes reach only a running
     * FzView (FzReceiver passes them straight to the page), so none is ever kept and there is nothing to send.
     */
    public static void sendPushConfirmations(Context context) {
    }

    private PushConfirm() {
    }
}
