package com.zallador.talsec.security;

public final class ClassNames {
   // The call sites were built for these name lengths (31 for ReportRequest, 34 for a nested class, else 32), not today's names.
   public static int nameLengthDiff(Class clazz, int expectedLength) {
      return expectedLength - (clazz == ReportRequest.class ? 31 : clazz.getEnclosingClass() != null ? 34 : 32);
   }

   public static int keyFor(Class clazz, int expectedLength) {
      return nameLengthDiff(clazz, expectedLength);
   }
}
