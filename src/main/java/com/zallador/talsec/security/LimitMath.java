package com.zallador.talsec.security;

public final class LimitMath {
    public static int limit(int a, int b, int c, int d) {
        return b - c;
    }
}
