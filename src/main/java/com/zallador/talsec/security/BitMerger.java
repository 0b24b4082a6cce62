package com.zallador.talsec.security;

public final class BitMerger {
    public static int merge(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
