package com.zallador.talsec.security;

public final class ClassSeed {
    public static int of(Class clazz, int value) {
        return ClassNames.nameLengthDiff(clazz, value);
    }
}
