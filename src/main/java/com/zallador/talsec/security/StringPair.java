/*
 * Holds two strings as an immutable pair. The companion's createOrNull builds a pair only when
 * both inputs are non-null and returns null otherwise. The constructor that takes a marker ignores
 * it and sets the same two fields.
 */
package com.zallador.talsec.security;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StringPair {
    public final String first;
    public final String second;

    public static final PairCompanion COMPANION = new PairCompanion(null);

    public static final class PairCompanion {
        public PairCompanion() {
        }

        /**
         * Returns null if either argument is null, so callers never get a pair with a missing half
         * from this path.
         */
        public final StringPair createOrNull(String value1, String value2) {
            if (value1 != null && value2 != null) {
                return new StringPair(value1, value2, null);
            }
            return null;
        }

        public PairCompanion(DefaultConstructorMarker marker) {
        }
    }

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public final String getFirst() {
        return this.first;
    }

    public final String getSecond() {
        return this.second;
    }

    /**
     * The marker argument is ignored, and the fields are assigned exactly as in the two-argument
     * constructor.
     */
    public StringPair(String first, String second, DefaultConstructorMarker marker) {
        this.first = first;
        this.second = second;
    }

}
