/*
 * Keeps one CacheEntry per string key and serializes them all into a JSONObject keyed the same
 * way. toJson and updateOrCreate lock on this object. updateEntry applies a timed change when a
 * time is given, or an untimed one otherwise.
 */
package com.zallador.talsec.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckStatusMap {
    /**
     * Initial capacity 15; each key maps to a single entry that updates change in place.
     */
    public final Map<String, CacheEntry> checks = new HashMap<>(15);

    public synchronized JSONObject toJson() throws JSONException{
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheEntry> e : checks.entrySet()) {
            json.put(e.getKey(), e.getValue().toJson());
        }
        return json;
    }

    /**
     * Not synchronized itself; updateOrCreate calls it while holding the lock.
     */
    public final void updateEntry(CacheEntry ce, CacheEntry.Status status, Long time){
        if (time != null) {
            ce.updateAt(status, time);
        } else {
            ce.update(status);
        }
    }

    public synchronized void updateOrCreate(String key, CacheEntry.Status status, Long time) {
        CacheEntry ce = checks.get(key);

        if (ce != null){
            updateEntry(ce, status, time);
        } else {
            // A missing key gets a fresh entry built from status and time, even when time is null.
            ce = new CacheEntry(status, time);
            checks.put(key,ce);
        }
    }
}
