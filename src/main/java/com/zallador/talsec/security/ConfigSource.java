/*
 * Contract for an identified source that writes a value under a path prefix.
 */
package com.zallador.talsec.security;

import android.content.Context;

public interface ConfigSource {
    String getId();

    void write(String idPathPrefix, String value, Context appContext) throws Exception;
}
