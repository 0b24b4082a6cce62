package com.zallador.talsec.security;

public final class StepMath {
    public static int combine(int a, int b, int c, int d) {
        return a * b + c + d;
    }

    public static int compute(int a, int b, int c, int d) {
        return d - a * b - c;
    }

    public static int next(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
