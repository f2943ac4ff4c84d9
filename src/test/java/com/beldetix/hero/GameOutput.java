package com.beldetix.hero;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * What the game stand-in prints ("libhero: Class.method(args)" lines on System.out), read by tests:
 * start() tees System.out into a buffer, stop() puts the original back. The game prints from its own
 * threads, so the buffer is written and read under one lock.
 */
public final class GameOutput {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    /** Installs the tee on System.out; what is printed still reaches the console. */
    public void start() {
        final PrintStream console = System.out;
        original = console;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (captured) {
                    captured.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Puts the System.out found by start() back. */
    public void stop() {
        if (original != null) {
            System.setOut(original);
            original = null;
        }
    }

    /** Everything printed since start(). */
    public String captured() {
        synchronized (captured) {
            return new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
