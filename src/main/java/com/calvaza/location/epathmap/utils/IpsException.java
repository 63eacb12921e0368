package com.calvaza.location.epathmap.utils;

/**
 * A failed server request, with the server's error code.
 */
public class IpsException extends Exception {
    private final int code;

    public IpsException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
