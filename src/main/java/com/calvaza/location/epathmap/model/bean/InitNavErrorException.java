package com.calvaza.location.epathmap.model.bean;

/**
 * Why EpathNavigation could not start: 0 Bluetooth restart, 1 no map access, 2 incomplete map
 * info, 3 network load failure.
 */
public class InitNavErrorException extends Exception {
    private final int code;

    public InitNavErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
