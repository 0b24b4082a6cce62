package com.zallador.talsec.security;

public final class BlockMath {
    public static int align(int a, int b, int c, int d) {
        return a % b;
    }

    public static int offset(int a, int b, int c, int d) {
        return a % b;
    }
}
