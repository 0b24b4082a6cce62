package com.zallador.talsec.security;

public final class SumMixer {
    public static int mix(int a, int b, int c, int d) {
        return a * (b + 2) + c;
    }
}
