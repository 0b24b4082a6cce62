package com.zallador.talsec.security;

public final class FoldMath {
    public static int compute(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
