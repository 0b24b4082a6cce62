package com.zallador.talsec.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The StringCodec that ThreatReporter's queue encodes digests with for storage: Base64 of the UTF-8 text. */
public final class Base64StringCodec implements StringCodec {
    public static final Base64StringCodec INSTANCE = new Base64StringCodec();

    @Override
    public String transform(String original) {
        if (original == null) {
            return null;
        }
        return Base64.encodeToString(original.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
