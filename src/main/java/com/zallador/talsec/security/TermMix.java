package com.zallador.talsec.security;

public final class TermMix {
    public static int apply(int a, int b, int c, int d) {
        return a * (b + 2) + c;
    }
}
