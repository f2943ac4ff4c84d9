// Stand-in for the Facebook SDK 4's com.facebook.GraphRequest: real HTTP calls to the graph at the
// base URL of the system property "facebook.graph.url" (default http://127.0.0.1:8080), made off
// the caller's thread, with the callback run on the main thread. The parameters and the token's
// access_token go in the query, or as a form for POST; a batch is one POST of "batch" to the base
// (a batch holding null throws at once, as the SDK's does).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * executeAsync and executeBatchAsync return nothing here, where the SDK hands back a
 * GraphRequestAsyncTask; each call starts a new thread of its own rather than using the SDK's
 * executor.
 */
public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;
    /** The whole address of a next page, used as given. */
    private String url;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        // A null method stays null here, so sending then fails at httpMethod.name(); the SDK takes
        // null as GET.
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, response -> {
            JSONObject result = response.getJSONObject();
            callback.onCompleted(result != null ? result.optJSONArray("data") : null, response);
        });
    }

    GraphRequest nextPage(String url) {
        GraphRequest next = new GraphRequest(accessToken, graphPath, null, HttpMethod.GET);
        next.url = url;
        return next;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Thread(() -> {
            String query = query(true);
            String address = url != null ? url : graphUrl() + relativeUrl(query);
            GraphResponse response;
            try {
                response = new GraphResponse(this, send(address, httpMethod, httpMethod == HttpMethod.POST ? query : null));
            } catch (IOException e) {
                response = new GraphResponse(this, e);
            }
            complete(response);
        }).start();
    }

    public static void executeBatchAsync(Collection<GraphRequest> requests) {
        final List<GraphRequest> batch = new ArrayList<GraphRequest>(requests);
        if (batch.contains(null))
            throw new NullPointerException("a batch cannot hold null requests");
        new Thread(() -> {
            JSONArray answers = null;
            Exception failure = null;
            try {
                JSONArray items = new JSONArray();
                for (GraphRequest request : batch) {
                    String query = request.query(false);
                    JSONObject item = new JSONObject().put("method", request.httpMethod.name()).put("relative_url", request.relativeUrl(query));
                    items.put(request.httpMethod == HttpMethod.POST ? item.put("body", query) : item);
                }
                AccessToken token = batch.get(0).accessToken;
                String form = "batch=" + URLEncoder.encode(items.toString(), StandardCharsets.UTF_8)
                        + (token != null ? "&access_token=" + URLEncoder.encode(token.getToken(), StandardCharsets.UTF_8) : "");
                answers = new JSONArray(send(graphUrl(), HttpMethod.POST, form));
            } catch (IOException | JSONException e) {
                failure = e;
            }
            for (int i = 0; i < batch.size(); i++) {
                JSONObject answer = answers != null ? answers.optJSONObject(i) : null;
                batch.get(i).complete(answer != null ? new GraphResponse(batch.get(i), answer.optString("body"))
                        : new GraphResponse(batch.get(i), failure != null ? failure : new IOException("no answer in the batch")));
            }
        }).start();
    }

    private void complete(final GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null)
                callback.onCompleted(response);
        });
    }

    private static String graphUrl() {
        return System.getProperty("facebook.graph.url", "http://127.0.0.1:8080");
    }

    /** The path from the base: "/" and the graph path, with the query unless it is a POST. */
    private String relativeUrl(String query) {
        String path = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
        return httpMethod == HttpMethod.POST || query.isEmpty() ? path : path + "?" + query;
    }

    private String query(boolean withToken) {
        StringBuilder query = new StringBuilder();
        // Each value goes as its String.valueOf text; the SDK uploads Bitmap, byte[] and file
        // values as attachments instead.
        for (String key : parameters.keySet())
            query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameters.get(key)), StandardCharsets.UTF_8));
        if (withToken && accessToken != null)
            query.append(query.length() > 0 ? "&" : "").append("access_token=").append(URLEncoder.encode(accessToken.getToken(), StandardCharsets.UTF_8));
        return query.toString();
    }

    /** Sends the form (if any) and returns the answer's body, the error body for an HTTP error. */
    private static String send(String address, HttpMethod method, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod(method.name());
            if (form != null) {
                connection.setDoOutput(true);
                // Form-urlencoded here; the SDK posts its parameters as multipart/form-data.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
