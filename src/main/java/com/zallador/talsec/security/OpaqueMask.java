package com.zallador.talsec.security;

public final class OpaqueMask {
    public static int eval(int a, int b, int c, int d) {
        return d - a * b;
    }
}
