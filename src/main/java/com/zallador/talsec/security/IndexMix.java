package com.zallador.talsec.security;

public final class IndexMix {
    public static int apply(int a, int b, int c, int d) {
        return c + d - a * b;
    }

    public static int apply(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }

    public static int compute(int a, int b, int c, int d) {
        return b - c;
    }

    public static int mix(int a, int b, int c, int d) {
        return a * (b + 2) + c;
    }
}
