package com.zallador.talsec.security;

public final class OpaqueConstant {
    public static int eval(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
