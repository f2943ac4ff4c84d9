// Stand-in for the Facebook SDK 4's com.facebook.FacebookRequestError: the error of a graph
// response or of a dialog's result (-1 where none is given).
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final int subErrorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int errorCode, int subErrorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError code:" + errorCode + " subcode:" + subErrorCode + " type:" + errorType
                + " message:" + errorMessage + "}";
    }
}
