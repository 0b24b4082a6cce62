package com.zallador.talsec.security;

public final class OffsetArithmetic {
    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int compute(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }

    public static int offset(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
