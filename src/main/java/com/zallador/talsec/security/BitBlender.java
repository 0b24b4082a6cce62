package com.zallador.talsec.security;

public final class BitBlender {
    public static int blend(int a, int b, int c, int d) {
        return b - c;
    }
}
