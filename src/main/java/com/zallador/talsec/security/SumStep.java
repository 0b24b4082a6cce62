package com.zallador.talsec.security;

public final class SumStep {
    public static int compute(int a, int b, int c, int d) {
        return d - a * b - c;
    }

    public static int mix(int a, int b, int c, int d) {
        return d - a * b - c;
    }
}
