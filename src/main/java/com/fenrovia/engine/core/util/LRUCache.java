/*
 * Bounded map that drops its least recently used entry once it holds more than maxSize entries.
 * The access-ordered LinkedHashMap moves every read or write to the tail, and removeEldestEntry
 * removes the head after an insertion makes the size pass the capacity.
 */
package com.fenrovia.engine.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU缓存淘汰算法,实现LRU缓存区的构件
 */
@SuppressWarnings("serial")
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private final static float LOAD_FACTOR = 0.6f;

    private final static long VERSION = 1;

    private final int capacity;

    private static int computeInitialCapacity(int maxSize) {
        if (maxSize < 0) {
            throw new IllegalArgumentException("capacity must not be " +
                    "negative: " + maxSize);
        }
        // initial capacity is set in a way that map contains up to maxSize
        // entries without rehashing
        return (int) (maxSize / LOAD_FACTOR) + 2;
    }

    public LRUCache(final int maxSize) {
        super(computeInitialCapacity(maxSize), LOAD_FACTOR, true);
        this.capacity = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        // Example: with capacity 2, putting a third key makes the size 3, so the eldest entry is
        // removed and the size goes back to 2.
        return size() > this.capacity;
    }
}
