package com.zallador.talsec.security;

public final class MixArithmetic {
    public static int mix(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
