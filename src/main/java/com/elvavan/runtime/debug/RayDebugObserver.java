/*
 * Keeps the most recent traced requests and results in a bounded buffer, recording only while
 * enabled. Recording, clearing and snapshotting all lock on the observer itself, and the enabled
 * flag is volatile so that toggling takes effect across threads.
 */
package com.elvavan.runtime.debug;

import com.elvavan.runtime.api.RayRequest;
import com.elvavan.runtime.api.RayResult;
import com.elvavan.runtime.api.RayTracingObserver;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Observer pasivo opcional. Bufferea las últimas N requests/resultados para
 * debug.
 *
 * <p>Por defecto deshabilitado; se activa con {@code enable()}.</p>
 */
public final class RayDebugObserver implements RayTracingObserver {

    public static final class Entry {
        public final long timestampNanos;
        public final RayRequest request;
        public final RayResult result;
        private Entry(long t, RayRequest r, RayResult res) {
            this.timestampNanos = t;
            this.request = r;
            this.result = res;
        }
    }

    private final int capacity;
    private final Deque<Entry> buffer;
    private volatile boolean enabled = false;

    public RayDebugObserver(int capacity) {
        // Capacity floors at 1, so 0 or -5 both give a one-entry buffer.
        this.capacity = Math.max(1, capacity);
        this.buffer = new ArrayDeque<>(this.capacity);
    }

    public void enable() { enabled = true; }
    /**
     * Disabling also empties the buffer, so re-enabling starts from nothing.
     */
    public void disable() { enabled = false; clear(); }
    public boolean isEnabled() { return enabled; }

    public synchronized void clear() { buffer.clear(); }

    public synchronized Entry[] snapshot() {
        // Entries come out oldest first in a new array that later recordings do not change.
        return buffer.toArray(new Entry[0]);
    }

    @Override
    public void onRayTraced(RayRequest request, RayResult result) {
        // The flag is read outside the lock, so a call racing with disable can still add one entry
        // after the clear.
        if (!enabled) return;
        synchronized (this) {
            // When the buffer is full the oldest entry is dropped first, so the size never exceeds
            // capacity.
            if (buffer.size() >= capacity) buffer.removeFirst();
            buffer.addLast(new Entry(System.nanoTime(), request, result));
        }
    }
}
