package com.zallador.talsec.security;

public final class TermMixer {
    public static int mix(int a, int b, int c, int d) {
        return d - a * b;
    }
}
