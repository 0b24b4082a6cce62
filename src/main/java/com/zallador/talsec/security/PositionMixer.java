package com.zallador.talsec.security;

public final class PositionMixer {
    public static int mix(int a, int b, int c, int d) {
        return c + d - a * b;
    }
}
