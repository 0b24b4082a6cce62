package com.zallador.talsec.security;

public final class OpaqueDifference {
    public static int difference(int a, int b, int c, int d) {
        return a + b + c - d;
    }

    public static int eval(int a, int b, int c, int d) {
        return a * b - c + d;
    }
}
