package com.zallador.talsec.security;

/**
 * The lists of root indicators that RootDetector looks for: binary names and the directories
 * searched for them, root files, paths that must not be writable, property prefixes, and packages.
 * Their entries stay hidden: the code gives them none, so they are empty.
 */
public final class RootIndicators {
    public static final String[] BINARY_NAMES = new String[0];
    public static final String[] ROOT_FILES = new String[0];
    public static final String[] WRITABLE_PATHS = new String[0];
    public static final String[] PROPERTY_PREFIXES = new String[0];
    public static final String[] BINARY_DIRECTORIES = new String[0];
    public static final String[] EXTRA_PACKAGES = new String[0];
    public static final String[] ROOT_PACKAGES = new String[0];

    private RootIndicators() {
    }
}
