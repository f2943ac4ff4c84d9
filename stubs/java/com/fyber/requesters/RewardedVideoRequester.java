package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

/**
 * Stand-in for Fyber's rewarded-video requester. A request is answered later on the main thread,
 * as the network's answer would be: an error before Fyber starts; else an intent for the network's
 * video screen (VIDEO_ACTIVITY in the app) when the app has that screen to play a video in, and
 * "not available" when it has not.
 */
public class RewardedVideoRequester {
    public static final String VIDEO_ACTIVITY = "com.fyber.ads.videos.RewardedVideoActivity";

    private final RequestCallback callback;
    private boolean notifyUser = true;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester notifyUserOnCompletion(boolean notify) {
        notifyUser = notify;
        return this;
    }

    public void request(final Context context) {
        final String appId = Fyber.getAppId();
        final Intent video = new Intent().setClassName(context, VIDEO_ACTIVITY)
                .putExtra("fyber.id", appId).putExtra("notify.user", notifyUser);
        Log.i("Fyber", "rewarded video request for " + callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (appId == null) {
                    callback.onRequestError(RequestError.SDK_NOT_STARTED);
                } else if (context.getPackageManager().resolveActivity(video, 0) == null) {
                    callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
                } else {
                    callback.onAdAvailable(video);
                }
            }
        });
    }
}
