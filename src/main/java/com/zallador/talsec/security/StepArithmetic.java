package com.zallador.talsec.security;

public final class StepArithmetic {
    public static int step(int a, int b, int c, int d) {
        return d - a * b - c;
    }
}
