package com.zallador.talsec.security;

public final class ClassNames {
   // Each call site's constant assumes a class-name length: 31 for VpnCheckBase, 34 for a nested class, else 32.
   public static int nameLengthDiff(Class clazz, int expectedLength) {
      return expectedLength - (clazz == VpnCheckBase.class ? 31 : clazz.getEnclosingClass() != null ? 34 : 32);
   }

   public static int keyFor(Class clazz, int expectedLength) {
      return nameLengthDiff(clazz, expectedLength);
   }
}
