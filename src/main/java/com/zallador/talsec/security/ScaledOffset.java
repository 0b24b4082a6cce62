package com.zallador.talsec.security;

public final class ScaledOffset {
    public static int compute(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
