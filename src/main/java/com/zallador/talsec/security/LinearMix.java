package com.zallador.talsec.security;

public final class LinearMix {
    public static int apply(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
