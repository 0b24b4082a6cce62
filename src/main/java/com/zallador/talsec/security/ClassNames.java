package com.zallador.talsec.security;

public final class ClassNames {
   // The call sites' constants count on these name lengths (31 for VpnCheckBase, 34 for a nested class, else 32), not on the classes' actual names.   // The call sites' constants count on these name lengths (31 for VpnCheckBase, 34 for a nested class, else 32), not on the classes' actual names.
   public static int nameLengthDiff(Class clazz, int expectedLength) {
      return expectedLength - (clazz == VpnCheckBase.class ? 31 : clazz.getEnclosingClass() != null ? 34 : 32);
   }

   public static int keyFor(Class clazz, int expectedLength) {
      return nameLengthDiff(clazz, expectedLength);
   }
}
