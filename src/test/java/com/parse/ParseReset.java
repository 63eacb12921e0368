/*
 * Tears down an initialised Parse so a test can start it again; otherwise it does nothing.
 */
package com.parse;

/**
 * Parse initialises once per process; tests that start the SDK again first drop the last start.
 */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        if (Parse.isInitialized()) {
            Parse.destroy();
        }
    }
}
