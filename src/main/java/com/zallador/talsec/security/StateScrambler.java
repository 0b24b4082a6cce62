package com.zallador.talsec.security;

public final class StateScrambler {
    public static int scramble(int a, int b, int c, int d) {
        return a * b - c - d;
    }
}
