/*
 * A unit of work tied to a world, with an owner, a cost, a payload and an Intent. Subclasses
 * supply intent() and execute(); readTask and writeTask wrap a Runnable, and only the write
 * variant requires the main thread. A RuntimeWorldState attached through setWorldState gates
 * execution: non-READ tasks are refused once the world is unloading or denies writes, while READ
 * tasks always pass. dispatch applies the gate and then runs the task inline or hands it to the
 * main thread.
 */
package com.elvavan.runtime;

import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class RuntimeTask {

    public enum Intent {
        ENTITY, PHYSICS, STRUCTURE, WRITE, READ, MOD
    }

    private final String worldId;
    private final boolean requiresMainThread;
    private final String owner;
    private final int cost;
    private final Object payload;

    // World lifecycle state used to gate execution.
    private RuntimeWorldState worldState;

    protected RuntimeTask(String worldId, boolean requiresMainThread, String owner, int cost, Object payload) {
        this.worldId = Objects.requireNonNull(worldId, "worldId cannot be null");
        this.requiresMainThread = requiresMainThread;
        this.owner = Objects.requireNonNull(owner, "owner cannot be null");
        this.cost = cost;
        // The payload may be null; for readTask and writeTask it is the wrapped Runnable.
        this.payload = payload;
    }

    public static RuntimeTask readTask(String worldId, Runnable r, String owner, int cost) {
        Objects.requireNonNull(r, "r cannot be null");
        return new RuntimeTask(worldId, false, owner, cost, r) {
            @Override
            public Intent intent() { return Intent.READ; }

            @Override
            public void execute() { r.run(); }
        };
    }

    public static RuntimeTask writeTask(String worldId, Runnable r, String owner, int cost) {
        Objects.requireNonNull(r, "r cannot be null");
        return new RuntimeTask(worldId, true, owner, cost, r) {
            @Override
            public Intent intent() { return Intent.WRITE; }

            @Override
            public void execute() { r.run(); }
        };
    }

    public final void setWorldState(RuntimeWorldState st) {
        this.worldState = st;
    }

    /** Returns true if this task may execute now (cancel-safe gate). */
    public final boolean canExecute() {
        RuntimeWorldState st = this.worldState;
        // With no state attached there is no gating, so the task always runs.
        if (st == null) return true;
        // READ tasks ignore the lifecycle flags, matching RuntimeWorldState.canStage, which also
        // keeps accepting READ tasks after writes are denied.
        if (intent() == Intent.READ) return true;
        return !st.isUnloading() && !st.writesDenied();
    }

    public final String worldId() { return worldId; }
    public final boolean requiresMainThread() { return requiresMainThread; }
    public final String owner() { return owner; }
    public final int cost() { return cost; }
    public final Object payload() { return payload; }

    /** Task category. */
    public abstract Intent intent();

    public abstract void execute();

    public final void dispatch(JavaPlugin plugin) {
        // The gate is checked on the dispatching thread, and again when execution is deferred to
        // the main thread.
        if (!canExecute()) return;

        // On the main thread the task runs immediately; elsewhere it goes through
        // RuntimeDispatch.run, which defers it to a later tick.
        if (requiresMainThread) {
            if (RuntimeThreadHelper.isMainThread()) {
                execute();
            } else {
                RuntimeDispatch.run(plugin, () -> { if (canExecute()) execute(); });
            }
        } else {
            // Tasks that do not require the main thread run on whichever thread calls dispatch.
            execute();
        }
    }
}
