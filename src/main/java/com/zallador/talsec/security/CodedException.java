/*
 * Checked exception that carries an integer error code next to its message and optional cause,
 * readable as a public field or through getErrorCode.
 */
package com.zallador.talsec.security;

public class CodedException extends Exception {
    public final int errorCode;

    public CodedException(int code, String message) {
        super(message);
        this.errorCode = code;
    }

    public CodedException(int code, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = code;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
