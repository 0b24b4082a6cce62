package com.zallador.talsec.security;

public final class MergeMath {
    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }
}
