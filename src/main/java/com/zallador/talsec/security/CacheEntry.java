package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

// One check's entry in the status map (CheckStatusMap): its last status and the milliseconds its last timed run took.
public final class CacheEntry {
    public Status status;
    public Long time;

    public CacheEntry(Status status, Long time) {
        this.status = status;
        this.time = time;
    }

    public void update(Status status) {
        this.status = status;
    }

    public void updateAt(Status status, long time) {
        this.status = status;
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status.name());
        if (time != null) {
            json.put("time", time.longValue());
        }
        return json;
    }

    public enum Status {
        CLEAN,
        FLAGGED
    }
}
