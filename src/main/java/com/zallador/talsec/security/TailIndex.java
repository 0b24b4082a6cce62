package com.zallador.talsec.security;

public final class TailIndex {
    public static int compute(int a, int b, int c, int d) {
        return b - c;
    }
}
