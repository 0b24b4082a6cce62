package com.zallador.talsec.security;

public final class ArithmeticHelper {
    public static int combine(int a, int b, int c, int d) {
        return c + d - a * b;
    }

    public static int mix(int a, int b, int c, int d) {
        return b - c;
    }
}
