/*
 * Provides modulo, which returns base - (offset - value % divisor); for example (7, 5, 3, 10)
 * gives 10 - (3 - 2) = 9.
 */
package com.zallador.talsec.security;

public final class ModuloMath {
    public static int modulo(int value, int divisor, int offset, int base) {
        return base - (offset - value % divisor);
    }

}
