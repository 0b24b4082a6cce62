/*
 * Receiver of check outcomes: supplies check counts and accepts levels, codes with raw data,
 * suspicious app lists, and a reset.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;

public interface ThreatSink {
    SecurityConfig.CheckCounts getCounts();

    void reportLevel(Integer code);

    void reportCode(Integer code, String rawData);

    void reportSuspiciousApps(String rawData, ArrayList<SuspiciousAppInfo> suspiciousAppInfo);

    void reset();

}
