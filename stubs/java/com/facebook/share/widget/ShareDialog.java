// Stand-in for the Facebook SDK 4's com.facebook.share.widget.ShareDialog: show in FEED mode starts
// the intent "com.facebook.dialog.feed" (extra "parameters": the content's) for result with the
// SDK's share request code; the CallbackManager turns the result into the outcome.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;

public class ShareDialog implements FacebookDialog<ShareFeedContent, Sharer.Result> {
    private static final int REQUEST_CODE = 0xface + 1;
    private final Activity activity;

    public enum Mode {
        FEED
    }

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareFeedContent content, Mode mode) {
        activity.startActivityForResult(new Intent("com.facebook.dialog.feed")
                .putExtra("parameters", content.getParameters()), REQUEST_CODE);
    }

    @Override
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Sharer.Result());
    }
}
