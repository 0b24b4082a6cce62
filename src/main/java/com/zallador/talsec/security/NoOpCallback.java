/*
 * Implements StatusListener with an onStatus that ignores every status.
 */
package com.zallador.talsec.security;

public final class NoOpCallback implements StatusListener {
    @Override // com.zallador.talsec.security.StatusListener
    public void onStatus(int status) {
    }
}
