/*
 * Holds one value in a volatile field, so a set on one thread is seen by later gets on other
 * threads.
 */
package com.elravo.fzmobile.common;

/**
 * A value that threads share.
 */
public class ValueHolder<T> {

    private volatile T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
