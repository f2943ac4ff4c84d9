// Stand-in for the Facebook SDK 4's com.facebook.login.LoginManager: a login starts the intent
// "com.facebook.LOGIN" (extra "permissions": the ones asked) for result with the SDK's login
// request code. A successful result carries "access_token", "granted" and "denied" (string lists)
// and may carry "expires" (milliseconds); it becomes the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
    private static final int REQUEST_CODE = 0xface;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Log.d("LoginManager", "log in asking " + permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback, data -> {
            List<String> granted = data.getStringArrayListExtra("granted");
            List<String> denied = data.getStringArrayListExtra("denied");
            AccessToken token = new AccessToken(data.getStringExtra("access_token"), granted,
                    data.getLongExtra("expires", Long.MAX_VALUE));
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(granted, denied);
        });
    }

    public void logOut() {
        Log.d("LoginManager", "log out");
        AccessToken.setCurrentAccessToken(null);
    }
}
