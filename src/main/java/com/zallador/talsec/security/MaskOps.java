package com.zallador.talsec.security;

public final class MaskOps {
    public static int mask(int a, int b, int c, int d) {
        return d - a * b;
    }
}
