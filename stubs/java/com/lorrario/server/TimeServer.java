/*
 * Stand-in for the game's time server, which SafeTime asks for a date it can trust. Plain HTTP on
 * 127.0.0.1 and a free port; each request is answered with the current time of this machine's clock
 * as whole seconds since the epoch, on one line. Runs point SafeTime at url() with the system
 * property "timeserver.url".
 */
package com.lorrario.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TimeServer implements Closeable {

    private final HttpServer server;

    public TimeServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = (System.currentTimeMillis() / 1000 + "\n").getBytes(StandardCharsets.US_ASCII);
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    /** The URL to give SafeTime as "timeserver.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/time";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
