package com.zallador.talsec.security;

public final class BlendArithmetic {
    public static int blend(int a, int b, int c, int d) {
        return d - a * b;
    }
}
