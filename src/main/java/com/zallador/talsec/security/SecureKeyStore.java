/*
 * Declares one key's lifecycle: create, fetch, validate, query hardware backing and remove, each
 * able to throw CodedException.
 */
package com.zallador.talsec.security;

import java.security.Key;

public interface SecureKeyStore {
    void create() throws CodedException;

    Key getKey() throws CodedException;

    boolean isValid() throws CodedException;

    boolean isInsideSecureHardware() throws CodedException;

    void remove() throws CodedException;
}
