package com.zallador.talsec.security;

public final class OpaqueSum {
    public static int eval(int a, int b, int c, int d) {
        return a * (b + 2) + c;
    }

    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
