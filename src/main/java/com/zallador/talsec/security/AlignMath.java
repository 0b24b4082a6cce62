package com.zallador.talsec.security;

public final class AlignMath {
    public static int align(int a, int b, int c, int d) {
        return d - a * b;
    }
}
