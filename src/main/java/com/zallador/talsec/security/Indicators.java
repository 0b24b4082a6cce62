package com.zallador.talsec.security;

/**
 * The lists of emulator indicators that EmulatorChecker matches the device against: build values,
 * directories, property values and property rules. Their entries stay hidden: the code gives
 * them none, so they are empty.
 */
public final class Indicators {
    public static final String[] BRANDS = new String[0];
    public static final String[] DEVICES = new String[0];
    public static final String[] FINGERPRINTS = new String[0];
    public static final String[] HARDWARE_NAMES = new String[0];
    public static final String[] MANUFACTURERS = new String[0];
    public static final String[] MODELS = new String[0];
    public static final String[] PRODUCTS = new String[0];
    public static final String[] DIRECTORIES = new String[0];
    public static final String[] PROPERTY_VALUES = new String[0];
    public static final String[] SECONDARY_PROPERTY_VALUES = new String[0];
    public static final PropertyRule[] PROPERTY_RULES = new PropertyRule[0];

    private Indicators() {
    }
}
