package com.zallador.talsec.security;

public final class LengthMix {
    public static int apply(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int combine(int a, int b, int c, int d) {
        return a % b;
    }
}
