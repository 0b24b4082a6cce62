package com.zallador.talsec.security;

public final class MaskBlender {
    public static int blend(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
