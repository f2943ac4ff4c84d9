package com.elravo.fzmobile.http;

/**
 * The host answered with an HTTP error status.
 */
public class HttpFailure extends Exception {

    private final int code;

    public HttpFailure(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
