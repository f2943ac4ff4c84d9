package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.GameValuesProvider;

/**
 * Push registration of the Funzay view.
 */
public final class PushRegistrar {

    /**
     * Asks for a registration id with the game's sender id (the SDK's when the game gives none), when the
     * game enables pushes and no id is kept yet. FzService does the registration.
     */
    public static void request(FzView view) {
        Context context = view.getContext();
        GameValuesProvider values = view.getGameValuesProvider();
        if (values.isGcmEnabled() && !isRegistered(context)) {
            String sender = values.getCustomGcmSenderID();
            context.startService(new Intent(context, FzService.class)
                    .putExtra(FzService.EXTRA_SENDER, TextUtils.isEmpty(sender) ? Constants.GCM_SENDER_ID : sender));
        }
    }

    public static boolean isRegistered(Context context) {
        return !TextUtils.isEmpty(getRegistrationId(context));
    }

    public static String getRegistrationId(Context context) {
        return GCMRegistrar.getRegistrationId(context);
    }

    public static boolean isRegisteredOnServer(Context context) {
        return GCMRegistrar.isRegisteredOnServer(context);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        GCMRegistrar.setRegisteredOnServer(context, flag);
    }

    private PushRegistrar() {
    }
}
