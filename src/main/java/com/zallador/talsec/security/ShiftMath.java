package com.zallador.talsec.security;

public final class ShiftMath {
    public static int amount(int a, int b, int c, int d) {
        return a * b - c - d;
    }

    public static int compute(int a, int b, int c, int d) {
        return a * b - c - d;
    }

    public static int merge(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int shift(int a, int b, int c, int d) {
        return a * b - c - d;
    }

    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
