package com.zallador.talsec.security;

public final class LengthOps {
    public static int length(int a, int b, int c, int d) {
        return a % b;
    }
}
