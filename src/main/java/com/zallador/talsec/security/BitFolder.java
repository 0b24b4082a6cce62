package com.zallador.talsec.security;

public final class BitFolder {
    public static int fold(int a, int b, int c, int d) {
        return d - a * b;
    }
}
