// Stand-in for the Facebook SDK 4's com.facebook.share.widget.GameRequestDialog: show starts the
// intent "com.facebook.dialog.apprequests" (extra "parameters": the content's) for result with the
// SDK's game request code; the CallbackManager turns the result into the outcome.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog implements FacebookDialog<GameRequestContent, GameRequestDialog.Result> {
    private static final int REQUEST_CODE = 0xface + 4;
    private final Activity activity;

    public static final class Result {
    }

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(GameRequestContent content) {
        activity.startActivityForResult(new Intent("com.facebook.dialog.apprequests")
                .putExtra("parameters", content.getParameters()), REQUEST_CODE);
    }

    @Override
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> new Result());
    }
}
