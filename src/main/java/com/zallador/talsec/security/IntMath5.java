package com.zallador.talsec.security;

public final class IntMath5 {
    public static int modulo(int a, int b, int c, int d) {
        return a % b;
    }
}
