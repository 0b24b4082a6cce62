package com.zallador.talsec.security;

public final class ClassNames {
   public static int nameLengthDiff(Class clazz, int expectedLength) {
      return expectedLength - clazz.getName().length();
   }
}
