/*
 * Callback that receives one String message per onMessage call.
 */
package com.zallador.talsec.security;

public interface MessageCallback {
    void onMessage(String message);
}
