// Stand-in for the Facebook SDK 4's com.facebook.FacebookDialog: a dialog whose outcome a
// CallbackManager delivers.
package com.facebook;

public interface FacebookDialog<CONTENT, RESULT> {
    void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback);
}
