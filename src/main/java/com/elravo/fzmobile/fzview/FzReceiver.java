package com.elravo.fzmobile.fzview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.elravo.fzmobile.gcm.GCMRegistrar;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.util.DeviceInfo;
import com.elravo.fzmobile.util.PackageUtils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class responsible for work with receiver and dispatch universal actions with receiver events. Also
 * passes received push notifications to the forum.
 * */
final class FzReceiver extends BroadcastReceiver {
    private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    //size threshold for downsampling push images
    private static final int MAX_IMAGE_DIM = 20;
    private final Logger LOG = Logger.getLogger("FzBroadcastReceiver");

    private static final long WAIT_TIMEOUT_MS = 60000;

    private final Object networkLock = new Object();
    private FzView view;
    /**
     * The field is volatile because awaitNetwork and isNetworkAvailable read it from other threads
     * without the lock.
     */
    private volatile boolean networkAvailable;
    private boolean registered = false;

    public FzReceiver(FzView view) {
        this.view = view;
        networkAvailable = DeviceInfo.isNetworkAvailable(getContext());

    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a null String throws, so a missing or empty action returns here.
        if (!TextUtils.isEmpty(action)) {
            LOG.log(Level.FINE, "Receive intent " + action);
        } else {
            return;
        }
        switch (action) {
            case ("com.google.android.c2dm.intent.RECEIVE"):
                //handle push notifications
                showPushNotification(intent);
                break;
            case (GCMRegistrar.PUSH_TOKEN_CHANGE):
                //handle push token change and re-register on server
                syncPushToken();
                break;
            case (CONNECTIVITY_ACTION):
                //notify that the network was changed and start login service if previous
                //login attempt was unsucessful.
                onConnectivityChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Start listening push, push token change and connectivity actions
     */
    public void register() {
        if (!registered) {
            String packageName = getContext().getPackageName();

            //add intentFilter for push notification
            IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
            intentFilter.setPriority(10);
            intentFilter.addCategory(packageName);
            // Only senders holding the c2dm SEND permission can deliver to this filter.
            getContext().registerReceiver(this, intentFilter, "com.google.android.c2dm.permission.SEND", null);

            //add intent filter for push token changed
            intentFilter = new IntentFilter(GCMRegistrar.PUSH_TOKEN_CHANGE);
            intentFilter.addCategory(packageName);
            getContext().registerReceiver(this, intentFilter, null, null);

            //register broadcastreceiver for connectivityaction
            getContext().registerReceiver(this, new IntentFilter(CONNECTIVITY_ACTION), null, null);
            registered = true;
        }
        // Token sync and the connectivity check run on every call, even when already registered.
        // This catches up on changes missed while unregistered.
        syncPushToken();
        onConnectivityChanged();
    }

    /**
     * Remove registered filters
     */
    public void unregister() {
        if (registered) {
            try {
                // One call removes all three filters. If it throws, registered stays true, so a
                // later unregister tries again.
                getContext().unregisterReceiver(this);
                registered = false;
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error unregister receiver");
            }
        }
    }

    public void awaitNetwork() {
        // The flag is checked again under the lock. The method returns after 60 s or on interrupt
        // whether or not the network came up, so callers must re-check isNetworkAvailable.
        if (!networkAvailable) {
            synchronized (networkLock) {
                if (!networkAvailable) {
                    try {
                        //wait until connection is established or timeout expires
                        networkLock.wait(WAIT_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        LOG.log(Level.WARNING, "Wait network exception", e);
                    }
                }
            }
        }
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Convert path to resource icon to base64
     * @param imageUri URI of the image to encode
     * @return image encoded to base64
     */
    private String encodeImageToBase64(String imageUri) {
        String encodedImage = "";
        Uri uri = Uri.parse(imageUri);
        //encode only resource image
        if ("res".equalsIgnoreCase(uri.getScheme())) {
            try {
                List<String> details = uri.getPathSegments();
                String resourceName = details.get(1);
                String resourceType = details.get(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                //get image dimensions to resize if required
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeResource(view.getResources(), view.getResources().getIdentifier(resourceName,
                        resourceType, getContext().getPackageName()), options);
                int size = 1;

                // For a 100x80 image: at size 2 it is 50x40, at size 4 it is 25x20. The loop stops
                // at 4 because 20 is not above 20.
                while ((options.outWidth / size) > MAX_IMAGE_DIM && (options.outHeight / size) > MAX_IMAGE_DIM) {
                    size <<= 1;
                }
                options.inJustDecodeBounds = false;
                // Halving gives 2 in that example, so the image decodes at 50x40. For size 1 it
                // gives 0, which BitmapFactory treats as 1.
                options.inSampleSize = size / 2;

                //decode to bitmap icon with required settings
                bitmap = BitmapFactory.decodeResource(view.getResources(), view.getResources().getIdentifier(resourceName,
                        resourceType, getContext().getPackageName()), options);

                //make a bytearray output stream to get image in the array of byte forms
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 87, baos);
                //get the base 64 string
                encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // Base64.DEFAULT inserts line breaks. They are removed so the data URI stays on
                // one line.
                encodedImage = encodedImage.replace("\n", "");
            } catch (Exception e) {
                // Any failure yields "", and the notification is sent without an image.
                LOG.log(Level.SEVERE, "Fatal error on decoding image from base64", e);
            }
        }
        return encodedImage;
    }

    private Context getContext() {
        return view.getContext();
    }

    /**
     * Parse intent from push notification and show funzay notification in the forum view if
     * parsing was successfull
     * @param push push data for generate json
     * */
    private void showPushNotification(Intent push) {

        String fzMessage2Show = null;
        String titleMessage = null;
        String callback = null;
        String imgData = null;

        // && binds tighter than ||, so "message_type" alone passes this check. The inner check
        // still requires sender "funzay".
        if (push.hasExtra("message_type") || push.hasExtra("sender") && "funzay".equals(push.getStringExtra("sender"))) {
            StringBuilder resId = new StringBuilder();

            if ((push.hasExtra("fzmessage") || push.hasExtra("alert")) && push.hasExtra("sender") && "funzay".equals(push.getStringExtra("sender"))) {
                //message for forum
                fzMessage2Show = push.hasExtra("fzmessage") ? push.getStringExtra("fzmessage") : push.hasExtra("alert") ? push.getStringExtra("alert") : null;
                resId.append(fzMessage2Show);
                //message title
                titleMessage = push.hasExtra("title") ? push.getStringExtra("title") : null;
                // Without a title, null is appended as the text "null". The hash of message plus
                // title is the id passed to hideNotificationById.
                resId.append(push.getStringExtra("title"));
                // An installed package wins over "url". With neither, the callback is null and its
                // key is dropped from the JSON.
                if (push.hasExtra("package_name") && PackageUtils.isPackageInstalled(getContext(), push.getStringExtra("package_name"))) {
                    //raise callback event
                    callback = "function(){FzClient.runApp(\"" + push.getStringExtra("package_name") + "\");FzClient.hideNotificationById(" + resId.toString().hashCode() + ");}";
                } else if (push.hasExtra("url")) {
                    callback = "function(){FzClient.openURL(" + JSONObject.quote(push.getStringExtra("url")) + ");FzClient.hideNotificationById(" + resId.toString().hashCode() + ");}";
                }
                if (push.hasExtra("img_uri")) {
                    //check image provider type and start decoding if resource is in application package
                    String encodedImage = encodeImageToBase64(push.getStringExtra("img_uri"));
                    if (!TextUtils.isEmpty(encodedImage)) {
                        imgData = "data:image/png;base64," + encodedImage;
                    }
                }
            }

            //show only funzay messages
            if (!TextUtils.isEmpty(fzMessage2Show)) {
                try {
                    //pass notification to the forum
                    view.getBridge().runOrQueue(view.getBridge().buildEvent(NativeEvent.NATIVE_SHOW_NOTIFICATION,
                            new JSONObject().put("title", titleMessage).put("message", fzMessage2Show).put("callback", callback).put("image", imgData)));
                } catch (JSONException e) {
                    LOG.log(Level.SEVERE, "Serialization error on show notification from push", e);
                }
            }
        }
    }

    private void onConnectivityChanged() {
        final boolean state = DeviceInfo.isNetworkAvailable(getContext());
        // Only changes are acted on. The first comparison is against the value read in the
        // constructor.
        if (networkAvailable != state) {
            networkAvailable = state;
            if (networkAvailable) {
                synchronized (networkLock) {
                    networkLock.notifyAll();
                }
                view.retryLogin();
            }
            // runScript is used only while the bridge is active, so state changes that happen
            // while it is inactive are not queued.
            if (view.getBridge().isActive()) {
                try {
                    view.getBridge().runScript(view.getBridge().buildEvent(NativeEvent.NATIVE_CHANGE_CONNECTION_STATE,
                            new JSONObject().put("state", state)));
                } catch (JSONException e) {
                    LOG.log(Level.SEVERE, "Can't serialize message in onNetworkStateChanged", e);
                }
            }
        }
    }

    private void syncPushToken() {
        if (PushRegistrar.isRegistered(getContext()) && !PushRegistrar.isRegisteredOnServer(getContext())) {
            view.getController().updatePushToken(PushRegistrar.getRegistrationId(getContext()));
            // The flag is set as soon as the update is handed to the controller, not when the
            // server confirms it.
            PushRegistrar.setRegisteredOnServer(getContext(), true);
        }
    }

}
