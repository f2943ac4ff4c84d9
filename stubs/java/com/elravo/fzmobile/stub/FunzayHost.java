/*
 * Stand-in for the Funzay host (the server behind com.elravo.fzmobile.Constants.HOST_URI_PRODUCTION), which
 * can't be had: answers the SDK's login call (POST /gic4/login) and serves the SDK's page (/gic4/), on
 * 127.0.0.1 and a free port. Tests and tries start it and point the SDK at it with HostConfig.
 */
package com.elravo.fzmobile.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Keeps registered consumers and each POSTed login form in memory for the host's life. A login
 * with an unknown key or a wrong secret still gets HTTP 200, carrying a JSON error of code 401; a
 * matching one gets a fresh random session, which is also set as the xld cookie. The page handler
 * answers every request with the same static page.
 */
public class FunzayHost {

    /** The page: loads the FZ client, talks to the app through FzClient.command. */
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><script>\n"
            + "function cmd(m, p) { FzClient.command(JSON.stringify({method: m, params: p || []})); }\n"
            + "var FZ = {Constants: {EVENTS: {NATIVE: {}}, GIC_PAGES: {PAGE_EMPTY: 'PAGE_EMPTY'},\n"
            + "  NOTIFICATIONS: {STATUS: {}}}, Events: {Dispatcher: {trigger: function (e, d) {\n"
            + "  if (e == 'SDK_INIT' && d.success) cmd('jsEvent', ['fzclient_ready']);\n"
            + "  if (e == 'SHOW_FUNZAY') cmd('show');\n"
            + "  if (e == 'BACK') cmd('hide');\n"
            + "  if (e == 'SAVE_PAYMENT') cmd('jsEvent', ['rpc_payment_success']);\n"
            + "  if (e == 'UPDATE_PUSH_TOKEN') cmd('jsEvent', ['rpc_token_update_sucess']);\n"
            + "  if (e == 'CALL') cmd('gicResult', [d.token, JSON.stringify({method: d.method})]);\n"
            + "  if (e == 'SHOW_NOTIFICATION') cmd('showNotification', [d.message]);\n"
            + "}}}};\n"
            + "['BACK', 'CHANGE_ALLOW_PUSHES', 'SHOW_FUNZAY', 'CHANGE_CONNECTION_STATE', 'SDK_START', 'SDK_PAUSE',\n"
            + " 'SDK_RESUME', 'SDK_INIT', 'SET_PLAYER_LEVEL', 'SET_IS_CHEATER', 'SAVE_PAYMENT', 'UPDATE_PUSH_TOKEN',\n"
            + " 'CALL', 'SHOW_NOTIFICATION', 'SOFT_KEYBOARD', 'FILE_DOWNLOAD_PROGRESS']\n"
            + "  .forEach(function (n) { FZ.Constants.EVENTS.NATIVE[n] = n; });\n"
            + "['HIDE', 'SHOW', 'USER_CLICK', 'USER_CLOSE', 'BUSY', 'DISMISS']\n"
            + "  .forEach(function (n) { FZ.Constants.NOTIFICATIONS.STATUS[n] = n; });\n"
            + "window.onload = function () { cmd('jsEvent', ['fzclient_loaded']); };\n"
            + "</script></head><body></body></html>";

    private final HttpServer server;
    private final Map<String, String> consumers = new ConcurrentHashMap<String, String>();
    private final List<Map<String, String>> logins = new CopyOnWriteArrayList<Map<String, String>>();

    public FunzayHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gic4/login", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                login(exchange);
            }
        });
        server.createContext("/gic4/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                answer(exchange, 200, PAGE);
            }
        });
        server.start();
    }

    /** The host knows the game by its consumer key and secret. */
    public void addConsumer(String key, String secret) {
        consumers.put(key, secret);
    }

    /** @return the forms of the login calls, in order. */
    public List<Map<String, String>> getLogins() {
        return logins;
    }

    public URI getUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        Map<String, String> form = new ConcurrentHashMap<String, String>();
        for (String pair : read(exchange.getRequestBody()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        logins.add(form);
        try {
            String secret = form.get("consumerKey") == null ? null : consumers.get(form.get("consumerKey"));
            JSONObject json = new JSONObject();
            if (secret == null || !secret.equals(form.get("consumerSecret"))) {
                json.put("error", new JSONObject().put("code", 401).put("message", "Unknown consumer"));
            } else {
                String session = UUID.randomUUID().toString().replace("-", "");
                exchange.getResponseHeaders().add("Set-Cookie", "xld=" + session + "; Path=/");
                json.put("session", session).put("supportId", form.get("supportId")).put("level", form.get("level"));
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            answer(exchange, 200, json.toString());
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** Starts a host for a try: args are consumer key and secret; prints its URI. */
    public static void main(String[] args) throws IOException {
        FunzayHost host = new FunzayHost();
        if (args.length >= 2) {
            host.addConsumer(args[0], args[1]);
        }
        System.out.println("Funzay host stand-in at " + host.getUri());
    }
}
