package com.zallador.talsec.security;

public final class ClassConstant {
    public static int compute(Class clazz, int value) {
        return ClassNames.nameLengthDiff(clazz, value);
    }
}
