package com.zallador.talsec.security;

public final class OpaqueSelector {
    public static int select(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
