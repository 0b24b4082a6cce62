/*
 * Adds four ints with wrapping overflow, folding bitwise identities back into single values.
 */
package com.zallador.talsec.security;

public final class FourSum {
    public static int sum(int a, int b, int c, int d) {
        return a + b + c + d;
    }
}
