package com.zallador.talsec.security;

public final class IndexMath {
    public static int combine(int a, int b, int c, int d) {
        return c + d - a * b;
    }

    public static int compute(int a, int b, int c, int d) {
        return a + b + c - d;
    }

    public static int index(int a, int b, int c, int d) {
        return a + b + c - d;
    }

    public static int offset(int a, int b, int c, int d) {
        return c + d - a * b;
    }

    public static int offset(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }
}
