// Stand-in for the Facebook Graph response (served only as an AAR).
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;
    private final GraphRequest nextPage;

    GraphResponse(JSONObject jsonObject, JSONArray jsonArray, FacebookRequestError error, GraphRequest nextPage) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
        this.nextPage = nextPage;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /**
     * Gives the next page the request handed in; the SDK builds it from the JSON's paging links.
     */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        return direction == PagingDirection.NEXT ? nextPage : null;
    }

    public enum PagingDirection {
        NEXT
    }
}
