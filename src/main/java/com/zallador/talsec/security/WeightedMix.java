package com.zallador.talsec.security;

public final class WeightedMix {
    public static int apply(int a, int b, int c, int d) {
        return b - c;
    }
}
