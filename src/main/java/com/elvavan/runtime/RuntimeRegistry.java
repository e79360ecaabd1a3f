/*
 * Process-wide static holder for the active ElvaVanScheduler and for a RuntimeWorldState per world
 * name. The lifecycle methods update the world state first and then forward to the scheduler only
 * if one is registered, so they also work before registration.
 */
package com.elvavan.runtime;

import com.elvavan.runtime.scheduler.ElvaVanScheduler;

import java.util.concurrent.ConcurrentHashMap;

public final class RuntimeRegistry {

    private static volatile ElvaVanScheduler scheduler;
    private static final ConcurrentHashMap<String, RuntimeWorldState> worldStates = new ConcurrentHashMap<>();

    private RuntimeRegistry() {}

    public static void register(ElvaVanScheduler schedulerInstance) {
        scheduler = schedulerInstance;
    }

    public static ElvaVanScheduler scheduler() {
        return scheduler;
    }

    public static boolean isAvailable() {
        return scheduler != null;
    }

    /** Returns (and lazily creates) the runtime world state for a Bukkit world name. */
    public static RuntimeWorldState worldState(String worldName) {
        // computeIfAbsent makes concurrent first lookups of the same name share a single state
        // object.
        return worldStates.computeIfAbsent(worldName, k -> new RuntimeWorldState());
    }

    /** Marks the world as unloading, notifies the scheduler and drops its state. */
    public static void unloadWorld(String worldName) {
        // This may create a state just to mark and remove it; tasks already holding the old object
        // keep seeing it as unloading after removal.
        RuntimeWorldState st = worldState(worldName);
        st.markUnloading();
        if (scheduler != null) {
            scheduler.onWorldUnload(worldName);
        }
        worldStates.remove(worldName);
    }

    public static void denyWorldWrites(String worldName, String reason) {
        RuntimeWorldState st = worldState(worldName);
        st.denyWrites();
        if (scheduler != null) {
            scheduler.denyWrites(worldName, reason);
        }
    }
}
