package com.zallador.talsec.security;

public final class ClassSalt {
    public static int of(Class clazz, int value) {
        return ClassNames.nameLengthDiff(clazz, value);
    }
}
