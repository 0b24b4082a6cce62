package com.zallador.talsec.security;

public final class OpaquePosition {
    public static int position(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
