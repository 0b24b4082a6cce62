package com.zallador.talsec.security;

public final class OpaqueOffset {
    public static int offset(int a, int b, int c, int d) {
        return d - a * b;
    }
}
