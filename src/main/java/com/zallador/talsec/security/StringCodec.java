/*
 * Declares one operation that maps an input string to an output string.
 */
package com.zallador.talsec.security;

public interface StringCodec {
    public String transform(final String original);
}
