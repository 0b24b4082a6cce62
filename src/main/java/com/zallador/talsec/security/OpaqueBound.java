package com.zallador.talsec.security;

public final class OpaqueBound {
    public static int eval(int a, int b, int c, int d) {
        return b - c;
    }
}
