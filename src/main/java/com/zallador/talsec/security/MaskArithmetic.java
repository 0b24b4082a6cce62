package com.zallador.talsec.security;

public final class MaskArithmetic {
    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int mask(int a, int b, int c, int d) {
        return (a - b) * c + d;
    }
}
