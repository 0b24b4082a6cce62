package com.zallador.talsec.security;

import android.content.Context;

/** One stored string in a store of its own: RootDetector keeps the package of a hidden app it found here. */
public final class SecureStorage {
    public static final String KEY = SecureStorage.class.getName();
    public final HashedPreferenceStore store;

    public SecureStorage(Context context) {
        store = new HashedPreferenceStore(context, KEY, new String[0]);
    }

    public String load() {
        return store.load(KEY);
    }

    public void save(String value) {
        store.save(KEY, value);
    }

    public void clear() {
        store.remove(KEY);
    }
}
