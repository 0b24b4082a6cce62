package com.zallador.talsec.security;

public interface ScanControl {
    boolean isRunning();
    void markRunning();
    void markStopped();
}
