/*
 * Computes factor times multiplier minus two values, wrapping on overflow.
 */
package com.zallador.talsec.security;

public final class ProductMinusMath {
    public static int mulSub(int factor, int multiplier, int first, int second) {
        return (factor * multiplier) - first - second;
    }
}
