package com.zallador.talsec.security;

public final class OffsetMath {
    public static int add(int a, int b, int c, int d) {
        return a + b + c - d;
    }

    public static int combine(int a, int b, int c, int d) {
        return b - c;
    }

    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int next(int a, int b, int c, int d) {
        return a + b + c - d;
    }

    public static int offset(int a, int b, int c, int d) {
        return d - a * b;
    }
}
