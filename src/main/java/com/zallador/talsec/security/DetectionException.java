package com.zallador.talsec.security;

// A failure while collecting the app's signing data; SignatureVerifier records its detail as evidence.
// (Key-store errors with a numeric code are CodedException.)
public abstract class DetectionException extends Exception {
    public final String detail;

    public DetectionException(String detail, Throwable cause) {
        super(detail, cause);
        this.detail = detail;
    }

    public final String describe() {
        return detail;
    }

    // A step that threw: its label and the cause.
    public static final class Failure extends DetectionException {
        public Failure(String label, Throwable cause) {
            super(label + ": " + cause, cause);
        }
    }

    // Data that was read but refused.
    public static final class Rejection extends DetectionException {
        public Rejection(String detail) {
            super(detail, null);
        }
    }
}
