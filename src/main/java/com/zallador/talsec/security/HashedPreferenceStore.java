package com.zallador.talsec.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A string store in the app's shared preferences that keeps each key only as a hash: the
 * name-based UUID of the store's values followed by the key. Values are kept as given.
 */
public class HashedPreferenceStore implements StringStore {
    public final SharedPreferences preferences;
    public final String[] values;

    public HashedPreferenceStore(Context context) {
        this(context, HashedPreferenceStore.class.getName(), new String[0]);
    }

    public HashedPreferenceStore(Context context, String name, String[] values) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.values = values;
    }

    public final String hashKey(String key) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value).append('\u0000');
        }
        builder.append(key);
        return UUID.nameUUIDFromBytes(builder.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    public final boolean contains(String key) {
        return preferences.contains(hashKey(key));
    }

    @Override
    public final String load(String key) {
        return preferences.getString(hashKey(key), null);
    }

    @Override
    public final void save(String key, String value) {
        preferences.edit().putString(hashKey(key), value).apply();
    }

    public final void remove(String key) {
        preferences.edit().remove(hashKey(key)).apply();
    }

    public final void clear() {
        preferences.edit().clear().apply();
    }
}
