/*
 * Runs a push registration for each start. onStartCommand checks for the sender extra, registers a
 * receiver for the registration answer once, and sends a REGISTER request to the Google services
 * package with the sender id and a PendingIntent for this app. A registration_id in the answer is
 * kept through GCMRegistrar, which also broadcasts the change; an answer without one is logged
 * with its error. Either kind of answer stops the service, and onDestroy unregisters the receiver.
 */
package com.elravo.fzmobile.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.elravo.fzmobile.gcm.GCMRegistrar;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Push registration for the Funzay view: sends the registration request with the sender id that
 * PushRegistrar hands it, waits for the answer and keeps the id it brings, then stops.
 */
public class FzService extends Service {

    public static final String EXTRA_SENDER = "sender";

    private static final String GCM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String GCM_PACKAGE = "com.google.android.gsf";
    private static final String GCM_PERMISSION = "com.google.android.c2dm.permission.SEND";

    private static final Logger LOG = Logger.getLogger("FzService");

    private BroadcastReceiver registrationReceiver = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent or no sender has nothing to register, so only this start is
        // stopped.
        if (intent == null || intent.getStringExtra(EXTRA_SENDER) == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The receiver is made once per service instance; a repeated start sends another request,
        // and its answer comes to the same receiver.
        if (registrationReceiver == null) {
            registrationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent answer) {
                    String id = answer.getStringExtra("registration_id");
                    if (id != null) {
                        GCMRegistrar.setRegistrationId(FzService.this, id);
                    } else {
                        LOG.log(Level.WARNING, "Push registration failed: " + answer.getStringExtra("error"));
                    }
                    // stopSelf with no start id stops the service even while other starts are
                    // pending; onDestroy then unregisters the receiver.
                    stopSelf();
                }
            };
            IntentFilter filter = new IntentFilter(GCM_REGISTRATION);
            // Only answers that carry this app's package as a category, sent by a holder of the
            // SEND permission, reach the receiver.
            filter.addCategory(getPackageName());
            // From Android 13 the exported flag can be passed; the receiver is exported because
            // the answer comes from another app's process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(registrationReceiver, filter, GCM_PERMISSION, null, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(registrationReceiver, filter, GCM_PERMISSION, null);
            }
        }
        Intent register = new Intent(GCM_REGISTER).setPackage(GCM_PACKAGE);
        // The app extra carries an immutable PendingIntent of this package with the registration
        // request.
        register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        register.putExtra("sender", intent.getStringExtra(EXTRA_SENDER));
        startService(register);
        // NOT_STICKY: a killed service is not restarted to repeat the request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (registrationReceiver != null) {
            // Unregistering here keeps the receiver from outliving the service.
            unregisterReceiver(registrationReceiver);
            registrationReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
