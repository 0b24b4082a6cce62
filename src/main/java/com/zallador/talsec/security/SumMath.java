/*
 * Integer helpers whose arithmetic wraps on overflow.
 */
package com.zallador.talsec.security;

public final class SumMath {
    /**
     * offset - base * multiplier - subtract + addend, e.g. (2, 3, 10, 1, 4) gives 7.
     */
    public static int linearCombine(int base, int multiplier, int offset, int subtract, int addend) {
        int scaled = base * multiplier;
        int withoutSub = offset - scaled;
        int adjusted = withoutSub - subtract;
        return adjusted + addend;
    }

    /**
     * a * b - c + d: (2, 3, 4, 5) gives 7.
     */
    public static int sum(int a, int b, int c, int d) {
        return a * b - c + d;
    }
}
