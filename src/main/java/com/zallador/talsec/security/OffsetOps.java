package com.zallador.talsec.security;

public final class OffsetOps {
    public static int offset(int a, int b, int c, int d) {
        return b - c;
    }
}
