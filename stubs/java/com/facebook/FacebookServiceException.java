// Stand-in for the Facebook SDK 4's com.facebook.FacebookServiceException: an error that carries
// the server's request error.
package com.facebook;

public class FacebookServiceException extends FacebookException {
    private final FacebookRequestError error;

    public FacebookServiceException(FacebookRequestError error, String message) {
        super(message);
        this.error = error;
    }

    public FacebookRequestError getRequestError() {
        return error;
    }
}
