/*
 * Integer helper that returns a + b + c - d, with int overflow wrapping around.
 */
package com.zallador.talsec.security;

public final class BitMath {
    public static int combine(int a, int b, int c, int d) {
        return (a + b + c - d);
    }
}
