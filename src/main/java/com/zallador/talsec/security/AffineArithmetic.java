/*
 * Computes (input - subtract) * multiply + addition in int arithmetic, wrapping silently on
 * overflow.
 */
package com.zallador.talsec.security;

public final class AffineArithmetic {

    public static int affine(int input, int subtract, int multiply, int addition) {
        return (input - subtract) * multiply + addition;
    }
}
