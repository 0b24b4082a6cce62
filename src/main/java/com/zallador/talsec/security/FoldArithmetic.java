package com.zallador.talsec.security;

public final class FoldArithmetic {
    public static int fold(int a, int b, int c, int d) {
        return a * b - c + d;
    }
}
