package com.zallador.talsec.security;

public final class TailIndexMix {
    public static int combine(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
