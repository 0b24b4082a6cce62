/*
 * Integer helpers using Java's wrapping int arithmetic: multiplyAdd returns
 * multiplicand*multiplier+augend+addend, and compute returns b minus c.
 */
package com.zallador.talsec.security;

public final class MulAddMath {
    public static int multiplyAdd(int multiplicand, int multiplier, int augend, int addend) {
        return multiplicand * multiplier + augend + addend;
    }

    public static int compute(int a, int b, int c, int d) {
        return b - c;
    }
}
