package com.zallador.talsec.security;

public final class OffsetMix {
    public static int apply(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int combine(int a, int b, int c, int d) {
        return a + b + c - d;
    }

    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int compute(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }
}
