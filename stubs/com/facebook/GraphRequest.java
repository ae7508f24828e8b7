// Stand-in for the Facebook Graph API client (served only as an AAR). The Graph server is replaced
// by the pages a test hands in for a path with setResponses: each page is a JSON object or array
// text (any other text is an empty page), and every page but the last has a next page. A path with
// no pages gets an error response. Answers arrive on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {
    private static final Map<String, List<String>> SERVER_PAGES = new ConcurrentHashMap<>();

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final int page;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, parameters, httpMethod, callback, 0);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback, int page) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
        this.page = page;
    }

    public static void setResponses(String graphPath, String... pages) {
        SERVER_PAGES.put(graphPath, List.of(pages));
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        List<String> pages = SERVER_PAGES.get(graphPath);
        if (accessToken == null) {
            return new GraphResponse(null, null, new FacebookRequestError(190, 0, "OAuthException", "An active access token must be used"), null);
        }
        if (pages == null || page >= pages.size()) {
            return new GraphResponse(null, null, new FacebookRequestError(100, 33, "GraphMethodException",
                    "Unsupported " + httpMethod.name().toLowerCase() + " request: " + graphPath), null);
        }
        GraphRequest next = page + 1 < pages.size()
                ? new GraphRequest(accessToken, graphPath, parameters, httpMethod, null, page + 1) : null;
        String body = pages.get(page).trim();
        try {
            return new GraphResponse(body.startsWith("{") ? new JSONObject(body) : null,
                    body.startsWith("[") ? new JSONArray(body) : null, null, next);
        } catch (JSONException e) {
            return new GraphResponse(null, null, new FacebookRequestError(-1, 0, "JSONException", e.getMessage()), null);
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
