package com.zallador.talsec.security;

public final class IndexOffset {
    public static int compute(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }
}
