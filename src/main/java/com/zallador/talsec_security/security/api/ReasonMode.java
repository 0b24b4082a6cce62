package com.zallador.talsec_security.security.api;

/** Which of the reasons that make an app suspicious the scan reports. */
public enum ReasonMode {
    /** Every reason that applies to the app. */
    ALL
}
