/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request, here only the
 * JSON object it carries.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        // Prints only the JSON, where the SDK's also lists the response code and error.
        return "GraphResponse " + object;
    }
}
