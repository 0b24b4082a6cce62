package com.zallador.talsec.security;

public final class MaskMath {
    public static int combine(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int compute(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int mask(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int mix(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
