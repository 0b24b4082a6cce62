package com.zallador.talsec.security;

public final class SumMix {
    public static int apply(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int compute(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
