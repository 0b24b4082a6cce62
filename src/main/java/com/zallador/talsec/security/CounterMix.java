package com.zallador.talsec.security;

public final class CounterMix {
    public static int apply(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
