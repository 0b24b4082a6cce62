package com.zallador.talsec.security;

public final class PositionMath {
    public static int compute(int a, int b, int c, int d) {
        return b - c;
    }

    public static int position(int a, int b, int c, int d) {
        return b - c;
    }
}
