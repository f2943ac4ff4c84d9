package com.elravo.fzmobile.errors;

/**
 * Login refused, by the host's answer or for want of a connection (code 5).
 */
public class LoginFailure extends Exception {

    private final int code;

    public LoginFailure(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
