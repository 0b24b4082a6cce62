package com.zallador.talsec.security;

public final class ClassKeys {
    public static int keyFor(Class clazz, int value) {
        return ClassNames.nameLengthDiff(clazz, value);
    }
}
