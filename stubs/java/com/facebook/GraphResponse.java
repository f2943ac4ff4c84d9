// Stand-in for the Facebook SDK 4's com.facebook.GraphResponse: the answer's JSON object or array,
// the FacebookRequestError of its "error" (or of a failed connection or unreadable answer, code
// -1), and the request for the page that "paging.next" names.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphResponse {
    private final GraphRequest request;
    private final String body;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private FacebookRequestError error;

    public enum PagingDirection {
        NEXT
    }

    GraphResponse(GraphRequest request, String body) {
        this.request = request;
        this.body = body;
        try {
            Object json = new JSONTokener(body).nextValue();
            JSONObject errorJson = json instanceof JSONObject ? ((JSONObject) json).optJSONObject("error") : null;
            if (errorJson != null)
                error = new FacebookRequestError(errorJson.optInt("code", -1), errorJson.optInt("error_subcode", -1),
                        errorJson.optString("type", null), errorJson.optString("message", null));
            else if (json instanceof JSONObject)
                jsonObject = (JSONObject) json;
            else if (json instanceof JSONArray)
                jsonArray = (JSONArray) json;
        } catch (JSONException e) {
            error = new FacebookRequestError(-1, -1, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    GraphResponse(GraphRequest request, Exception failure) {
        this.request = request;
        this.body = null;
        error = new FacebookRequestError(-1, -1, failure.getClass().getSimpleName(), failure.getMessage());
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public GraphRequest getRequest() {
        return request;
    }

    /**
     * Ignores direction and always follows paging.next, unlike the SDK, whose PagingDirection also
     * has PREVIOUS, which follows paging.previous.
     */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = jsonObject != null ? jsonObject.optJSONObject("paging") : null;
        String next = paging != null ? paging.optString("next", null) : null;
        return next != null ? request.nextPage(next) : null;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? error : body) + "}";
    }
}
