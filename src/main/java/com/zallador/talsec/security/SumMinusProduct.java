/*
 * Returns base + addend - left * right, using int wraparound arithmetic.
 */
package com.zallador.talsec.security;

public final class SumMinusProduct {

    public static int combine(int left, int right, int base, int addend) {
        return base - (left * right) + addend;
    }
}
