/*
 * Static holder of two int tables; the private constructor prevents instances.
 */
package com.fenrovia.engine;

/**
 * Two tables whose differences give the characters of MapView's lookup key, one per index. Left
 * empty: nothing reads the key.
 */
final class KeyData {
    private KeyData() {
    }

    static final int[] encoded = {};
    static final int[] offsets = {};
}
