package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/** The kinds of reason that make an installed app suspicious; {@link #value} is the reason's name, a hidden string. */
public abstract class SuspiciousAppReason {
    public final String value;

    SuspiciousAppReason() {
        byte[] name = {};
        SuspiciousAppReporter.decodeString(name, new byte[]{});
        this.value = new String(name, StandardCharsets.UTF_8).intern();
    }

    /** The package name is blacklisted. */
    public static final class BlacklistedPackage extends SuspiciousAppReason {
        public static final BlacklistedPackage INSTANCE = new BlacklistedPackage();

        private BlacklistedPackage() {
            super();
        }
    }

    /** The app was installed from a source that is not among the configured install sources. */
    public static final class UntrustedInstaller extends SuspiciousAppReason {
        public static final UntrustedInstaller INSTANCE = new UntrustedInstaller();

        private UntrustedInstaller() {
            super();
        }
    }

    /** A signing-certificate hash of the app is blacklisted. */
    public static final class BlacklistedHash extends SuspiciousAppReason {
        public static final BlacklistedHash INSTANCE = new BlacklistedHash();

        private BlacklistedHash() {
            super();
        }
    }

    /** The app requests, or was granted, all permissions of a suspicious permission set. */
    public static final class SuspiciousPermissions extends SuspiciousAppReason {
        public static final SuspiciousPermissions INSTANCE = new SuspiciousPermissions();

        private SuspiciousPermissions() {
            super();
        }
    }
}
