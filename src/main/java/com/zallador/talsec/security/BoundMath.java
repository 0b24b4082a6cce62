package com.zallador.talsec.security;

public final class BoundMath {
    public static int combine(int a, int b, int c, int d) {
        return b - c;
    }

    public static int limit(int a, int b, int c, int d) {
        return b - c;
    }
}
