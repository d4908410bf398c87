package com.valravik.android.service;

/**
 * A failure of the SDK or of a request to its servers, with a numeric code.
 */
public class PyzeException extends Exception {

    /** The error code. */
    private final int code;

    /**
     * Only the message goes to Exception. The code is read back through getCode.
     */
    public PyzeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
