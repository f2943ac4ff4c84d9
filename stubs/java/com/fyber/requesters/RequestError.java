package com.fyber.requesters;

/**
 * Stand-in for Fyber's request errors: the one a request can meet here.
 */
public enum RequestError {
    SDK_NOT_STARTED("The SDK has not been started");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
