package com.zallador.talsec.security;

public final class OpaqueIndex {
    public static int eval(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }

    public static int index(int a, int b, int c, int d) {
        return b - c;
    }
}
