package com.zallador.talsec.security;

public final class ModMath {
    public static int modulo(int a, int b, int c, int d) {
        return a % b;
    }
}
