package com.zallador.talsec.security;

public final class StateMath {
    public static int compute(int a, int b, int c, int d) {
        return a * b - c - d;
    }

    public static int next(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int select(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
