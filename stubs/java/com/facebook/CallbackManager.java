// Stand-in for the Facebook SDK 4's com.facebook.CallbackManager: logins and dialogs register their
// callback under their request code, and the result intent for that code decides the outcome. An
// error_type "UserCanceled" gives a FacebookOperationCanceledException, an error_code a
// FacebookServiceException with that code (and error_subcode), another error_type a
// FacebookException, each with the error_message; otherwise RESULT_OK is a success and any other
// result a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {
    private final Map<Integer, Registration<?>> registrations = new HashMap<Integer, Registration<?>>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** success makes the callback's result from the intent of a successful outcome. */
    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback, Function<Intent, RESULT> success) {
        registrations.put(requestCode, new Registration<RESULT>(callback, success));
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration == null)
            return false;
        registration.deliver(resultCode, data);
        return true;
    }

    private static class Registration<RESULT> {
        private final FacebookCallback<RESULT> callback;
        private final Function<Intent, RESULT> success;

        Registration(FacebookCallback<RESULT> callback, Function<Intent, RESULT> success) {
            this.callback = callback;
            this.success = success;
        }

        void deliver(int resultCode, Intent data) {
            String type = data == null ? null : data.getStringExtra("error_type");
            String message = data == null ? null : data.getStringExtra("error_message");
            if ("UserCanceled".equals(type))
                callback.onError(new FacebookOperationCanceledException(message));
            else if (data != null && data.hasExtra("error_code"))
                callback.onError(new FacebookServiceException(new FacebookRequestError(data.getIntExtra("error_code", -1),
                        data.getIntExtra("error_subcode", -1), type, message), message));
            else if (type != null)
                callback.onError(new FacebookException(message));
            else if (resultCode == Activity.RESULT_OK)
                callback.onSuccess(success.apply(data));
            else
                callback.onCancel();
        }
    }
}
