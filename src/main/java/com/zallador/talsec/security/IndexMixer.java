package com.zallador.talsec.security;

public final class IndexMixer {
    public static int compute(int a, int b, int c, int d) {
        return b - c;
    }

    public static int mix(int a, int b, int c, int d) {
        return b - c;
    }

    public static int mix(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }
}
