package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/** The kinds of reason that make an installed app suspicious; {@link #value} is the reason's name, a hidden string. */
public abstract class StringConstant {
    public final String value;

    StringConstant() {
        byte[] name = {};
        SuspiciousAppReporter.decodeString(name, new byte[]{});
        this.value = new String(name, StandardCharsets.UTF_8).intern();
    }

    /** The package name is blacklisted. */
    public static final class ByteDecoderA extends StringConstant {
        public static final ByteDecoderA INSTANCE = new ByteDecoderA();

        private ByteDecoderA() {
            super();
        }
    }

    /** The app was installed from a source that is not among the configured install sources. */
    public static final class ByteDecoderB extends StringConstant {
        public static final ByteDecoderB INSTANCE = new ByteDecoderB();

        private ByteDecoderB() {
            super();
        }
    }

    /** A signing-certificate hash of the app is blacklisted. */
    public static final class ByteDecoderC extends StringConstant {
        public static final ByteDecoderC INSTANCE = new ByteDecoderC();

        private ByteDecoderC() {
            super();
        }
    }

    /** The app requests, or was granted, all permissions of a suspicious permission set. */
    public static final class ByteDecoderD extends StringConstant {
        public static final ByteDecoderD INSTANCE = new ByteDecoderD();

        private ByteDecoderD() {
            super();
        }
    }
}
