package com.zallador.talsec.security;

public final class BoundMix {
    public static int mix(int a, int b, int c, int d) {
        return b - c;
    }
}
