package com.zallador.talsec_security.security.api;

/** Receives the duration, in milliseconds, of each timed library operation. */
public interface TalsecLoggable {
    void operationLog(long durationMillis, String operation);
}
