/*
 * Computes minuend minus (multiplicand times multiplier plus subtrahend), wrapping on int
 * overflow.
 */
package com.zallador.talsec.security;

public final class MulSubMath {
    public static int subtractProduct(int multiplicand, int multiplier, int subtrahend, int minuend) {
        return minuend - (multiplicand * multiplier + subtrahend);
    }
}
