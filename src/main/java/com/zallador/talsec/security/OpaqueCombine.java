package com.zallador.talsec.security;

public final class OpaqueCombine {
    public static int eval(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
