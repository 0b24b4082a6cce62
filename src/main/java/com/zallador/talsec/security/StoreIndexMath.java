package com.zallador.talsec.security;

public final class StoreIndexMath {
    public static int compute(int a, int b, int c, int d) {
        return b - c;
    }
}
