package com.zallador.talsec.security;

public interface ExecutorControl {
    boolean isRunning();
    void execute();
    void shutdownNow();
}
