package com.zallador.talsec.security;

public final class TermMath {
    public static int combine(int a, int b, int c, int d) {
        return a * (b + 2) + c;
    }
}
