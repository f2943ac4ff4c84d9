// Stand-in for the Facebook SDK 4's com.facebook.FacebookOperationCanceledException: a dialog the
// user cancelled, reported as an error.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
