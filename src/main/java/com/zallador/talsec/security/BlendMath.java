package com.zallador.talsec.security;

public final class BlendMath {
    public static int blend(int a, int b, int c, int d) {
        return d - a * b;
    }

    public static int compute(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
