package com.zallador.talsec.security;

public final class IntMerge {
    public static int apply(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }
}
