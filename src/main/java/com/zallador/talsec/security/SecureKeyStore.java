package com.zallador.talsec.security;

import java.security.Key;

public interface SecureKeyStore {
    void create() throws DetectionException;

    Key getKey() throws DetectionException;

    boolean isValid() throws DetectionException;

    boolean isExpired() throws DetectionException;

    void remove() throws DetectionException;
}
