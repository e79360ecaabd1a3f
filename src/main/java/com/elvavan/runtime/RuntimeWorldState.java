package com.elvavan.runtime;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-world lifecycle gate for ElvaVan.
 *
 * Tracks unloading and write denial, plus active task and pending commit counters.
 */
public final class RuntimeWorldState {

    private final AtomicInteger activeTasks = new AtomicInteger();
    private final AtomicInteger pendingCommits = new AtomicInteger();

    /**
     * Volatile so that flags set by an unload or denial on one thread are seen by task threads.
     */
    private volatile boolean unloading = false;
    private volatile boolean writesDenied = false;

    /** Returns true if we may accept work of this intent in the current lifecycle state. */
    public boolean canStage(RuntimeTask task) {
        // A null task is accepted while the world is open but refused once it is gated.
        if (!writesDenied && !unloading) return true;
        // Once writes are denied or the world is unloading, only READ tasks are accepted.
        return task != null && task.intent() == RuntimeTask.Intent.READ;
    }

    /**
     * Unloading implies write denial. Neither flag is ever cleared, so a state object never
     * reopens.
     */
    public void markUnloading() {
        unloading = true;
        writesDenied = true;
    }

    public void denyWrites() {
        writesDenied = true;
    }

    public int incrementTasks() {
        return activeTasks.incrementAndGet();
    }

    /**
     * Not floored at zero. An unmatched decrement goes negative, and isIdle() then stays false.
     */
    public int decrementTasks() {
        return activeTasks.decrementAndGet();
    }

    public int incrementCommits() {
        return pendingCommits.incrementAndGet();
    }

    public int decrementCommits() {
        return pendingCommits.decrementAndGet();
    }

    /**
     * Idle requires both counters to be exactly zero.
     */
    public boolean isIdle() {
        return activeTasks.get() == 0 && pendingCommits.get() == 0;
    }

    public boolean writesDenied() {
        return writesDenied;
    }

    public boolean isUnloading() {
        return unloading;
    }
}
