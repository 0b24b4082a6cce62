package com.zallador.talsec.security;

public final class ClassIntMath {
    public static int nameLengthDiff(Class clazz, int value) {
        return ClassNames.nameLengthDiff(clazz, value);
    }
}
