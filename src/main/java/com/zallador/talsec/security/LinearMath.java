package com.zallador.talsec.security;

public final class LinearMath {
    public static int linearCombine(int a, int b, int c, int d, int e) {
        return c - a * b - d + e;
    }
}
