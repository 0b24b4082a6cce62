package com.zallador.talsec_security.security.api;

/** Which installed apps the suspicious-app scan looks at. */
public enum ScopeType {
    /** Only apps that are not system apps and were not installed from one of the scope's install sources. */
    SIDELOADED_ONLY
}
