package com.zallador.talsec.security;

public final class OpaqueDelta {
    public static int eval(int a, int b, int c, int d) {
        return d - a * b - c;
    }
}
