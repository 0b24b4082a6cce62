package com.zallador.talsec.security;

public final class BitMix {
    public static int apply(int a, int b, int c, int d) {
        return d - a * b;
    }
}
