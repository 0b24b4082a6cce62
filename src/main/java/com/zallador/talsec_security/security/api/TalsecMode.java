package com.zallador.talsec_security.security.api;

/** How the library runs: tied to the app being in the foreground, or in the background. */
public enum TalsecMode {
    FOREGROUND,
    BACKGROUND
}
