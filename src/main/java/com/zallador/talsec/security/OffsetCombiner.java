package com.zallador.talsec.security;

public final class OffsetCombiner {
    public static int combine(int a, int b, int c, int d) {
        return d - a * b;
    }
}
