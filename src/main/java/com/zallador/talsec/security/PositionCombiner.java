package com.zallador.talsec.security;

public final class PositionCombiner {
    public static int combine(int a, int b, int c, int d) {
        return b - c;
    }
}
