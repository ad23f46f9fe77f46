// Stand-in for the app engine's context of one JavaScript call: its parameters, and the
// callback that results go to. Every result is kept in order in results, as
// "METHOD success {json}" or "METHOD error {json}". A result sent with delete removes the
// callback, as the engine does, so later results of the call are dropped.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    public static final List<String> results = new ArrayList<>();

    private final String method;
    private final JSONObject params;
    private boolean deleted;

    public UZModuleContext(String method, JSONObject params) {
        this.method = method;
        this.params = params;
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public void success(JSONObject ret, boolean delete) {
        send("success", ret, delete);
    }

    /**
     * This stub records only err and drops ret, while the engine hands both ret and err to the
     * page's callback.
     */
    public void error(JSONObject ret, JSONObject err, boolean delete) {
        send("error", err, delete);
    }

    private void send(String outcome, JSONObject json, boolean delete) {
        if (!deleted) {
            results.add(method + " " + outcome + " " + json);
        }
        deleted |= delete;
    }
}
