/*
 * Callback contract that delivers one int status to a listener.
 */
package com.zallador.talsec.security;

public interface StatusListener {
    void onStatus(int status);
}
