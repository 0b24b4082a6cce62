/*
 * Writes a list of strings into a JSONObject as a new JSONArray under the given key, replacing any
 * value already there. A null list is stored as an empty list, so accept then writes an empty
 * array. The list reference is kept, so later changes to the caller's list show up in accept,
 * equals and hashCode.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operation adding list of strings to JSON object.
 */
public class JsonStringList implements ResultListener {
    public final String key;
    public final List<String> values;

    /**
     *
     * @param key is the key for the list
     * @param values is the list of String values
     */
    public JsonStringList(final String key, final List<String> values) {
        this.key = key;
        // Replacing null with an empty list lets accept and hashCode iterate without a null check.
        if (values == null) {
            this.values = new ArrayList<>();
        } else {
            this.values = values;
        }
    }

    @Override
    public void accept(final JSONObject data) throws
            JSONException {
        // A fresh array means existing entries under the key are overwritten, not extended.
        JSONArray arr = new JSONArray();

        for(String value : values) {
            arr.put(value);
        }

        data.put(key, arr);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Requires the exact same class, so an instance of a subclass is never equal to a base
        // instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final JsonStringList other = (JsonStringList) o;
        return Objects.equals(key, other.key)
                && Objects.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, values);
    }
}
