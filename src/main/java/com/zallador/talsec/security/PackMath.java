package com.zallador.talsec.security;

public final class PackMath {
    public static int pack(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
