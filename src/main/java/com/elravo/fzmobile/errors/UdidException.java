package com.elravo.fzmobile.errors;

/**
 * The device id is not known yet: it is registered after the first login.
 */
public class UdidException extends Exception {

    public UdidException(String message) {
        super(message);
    }
}
