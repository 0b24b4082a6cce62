package com.zallador.talsec.security;

/**
 * The values that each named store mixes into its hashed keys (see HashedPreferenceStore).
 * The code gives them no entries, so they stay empty.
 */
public final class DefaultStoreName {
    public static final String[] DEFAULT = new String[0];
    public static final String[] primaryValues = new String[0];
    public static final String[] secondaryValues = new String[0];
    public static final String[] tertiaryValues = new String[0];

    private DefaultStoreName() {
    }
}
