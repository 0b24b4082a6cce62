package com.zallador.talsec.security;

public final class StrideMath {
    public static int stride(int a, int b, int c, int d) {
        return d - a * b;
    }
}
