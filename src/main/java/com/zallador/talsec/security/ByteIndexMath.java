package com.zallador.talsec.security;

public final class ByteIndexMath {
    public static int compute(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
