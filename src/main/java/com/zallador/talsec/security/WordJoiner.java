package com.zallador.talsec.security;

public final class WordJoiner {
    public static int join(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
