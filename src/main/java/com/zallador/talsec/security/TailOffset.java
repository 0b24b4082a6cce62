package com.zallador.talsec.security;

public final class TailOffset {
    public static int compute(int a, int b, int c, int d) {
        return d - a * b;
    }
}
