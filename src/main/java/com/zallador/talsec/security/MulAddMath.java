package com.zallador.talsec.security;

public final class MulAddMath {
    public static int multiplyAdd(int multiplicand, int multiplier, int augend, int addend) {
        return multiplicand * multiplier + augend + addend;
    }
}
