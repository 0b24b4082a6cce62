package com.zallador.talsec.security;

public final class IndexOps {
    public static int index(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
