package com.zallador.talsec.security;

public final class TermOps {
    public static int term(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
