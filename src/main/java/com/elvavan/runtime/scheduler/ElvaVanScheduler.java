/*
 * Stages runtime tasks into a concurrent first-in, first-out queue and hands them out through
 * poll. Before a task is queued, it is bound to its world's state, and that state can refuse it.
 * World states are cached by world id and dropped when a world unloads. Shutdown empties the queue
 * and then shuts down the layer, if one was given.
 */
package com.elvavan.runtime.scheduler;

import com.elvavan.runtime.ElvaVanLayer;
import com.elvavan.runtime.RuntimeRegistry;
import com.elvavan.runtime.RuntimeTask;
import com.elvavan.runtime.RuntimeWorldState;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ElvaVanScheduler {

    private final ElvaVanLayer layer;

    private final Queue<RuntimeTask> taskQueue = new ConcurrentLinkedQueue<>();

    private final ConcurrentHashMap<String, RuntimeWorldState> worldStates =
            new ConcurrentHashMap<>();

    public ElvaVanScheduler(ElvaVanLayer layer) {
        this.layer = layer;
    }

    /**
     * With no layer, shutdown only clears the queue.
     */
    public ElvaVanScheduler() {
        this.layer = null;
    }

    public boolean stage(RuntimeTask task) {

        if (task == null) {
            return false;
        }

        // RuntimeRegistry is asked for a world's state only the first time its id is seen; later
        // tasks for that world share the cached instance until onWorldUnload removes it.
        RuntimeWorldState state =
                worldStates.computeIfAbsent(
                        task.worldId(),
                        RuntimeRegistry::worldState
                );

        // The state is attached before canStage runs, so a refused task still carries it.
        task.setWorldState(state);

        if (!state.canStage(task)) {
            return false;
        }

        taskQueue.offer(task);

        return true;
    }

    public RuntimeTask poll() {
        return taskQueue.poll();
    }

    public void onWorldUnload(String worldId) {

        if (worldId == null) {
            return;
        }

        worldStates.remove(worldId);
    }

    public void denyWrites(
            String worldId,
            String reason
    ) {
    }

    public void clear() {
        taskQueue.clear();
    }

    public void shutdown() {

        clear();

        if (layer != null) {
            try {
                layer.shutdown();
            } catch (Throwable ignored) {
            }
        }
    }
}
