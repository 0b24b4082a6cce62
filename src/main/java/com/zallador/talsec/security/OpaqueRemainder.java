package com.zallador.talsec.security;

public final class OpaqueRemainder {
    public static int remainder(int a, int b, int c, int d) {
        return a % b;
    }
}
