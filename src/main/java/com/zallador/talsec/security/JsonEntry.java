/*
 * Holds a key and a JSON object, putting an empty object in place of null, and on accept puts that
 * object under the key in the output, replacing any earlier value there.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEntry implements ResultListener {

    public final String key;
    public final JSONObject payload;

    public JsonEntry(String key, JSONObject payload) {
        this.key = key;
        if (payload == null) {
            this.payload = new JSONObject();
            return;
        }
        this.payload = payload;
    }

    @Override
    public void accept(JSONObject output) throws JSONException {
        output.put(key, payload);
    }
}
