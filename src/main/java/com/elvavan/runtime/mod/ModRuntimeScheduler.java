/*
 * Runs MOD-intent tasks on a fixed thread pool sized to the available processors and keeps a
 * RuntimeWorldState per key in a concurrent map. stage() gates each task through its state, counts
 * it in before handing it to the pool and counts it out when it ends. commitWorld() blocks until a
 * state reports idle, while denyWrites(), onWorldUnload() and shutdown() change a state or stop
 * the pool.
 */
package com.elvavan.runtime.mod;

import com.elvavan.runtime.RuntimeTask;
import com.elvavan.runtime.RuntimeWorldState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ModRuntimeScheduler {

    private final ExecutorService executor;
    private final ConcurrentMap<String, RuntimeWorldState> modStates;

    public ModRuntimeScheduler() {
        this.executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        this.modStates = new ConcurrentHashMap<>();
    }

    /**
     * Runs the task only when payload() is a ModPayload; any other payload is reported on stderr
     * with the task's owner and never executed.
     */
    private void executeTask(RuntimeTask task) {
        Object payload = task.payload();
        if (payload instanceof ModPayload) {
            ModPayload mp = (ModPayload) payload;
            System.out.println("[MOD TASK] Executing ModId=" + mp.modId + ", Action=" + mp.action);
            task.execute();
        } else {
            System.err.println("[MOD TASK] Invalid payload for task: " + task.owner());
        }
    }

    public boolean stage(RuntimeTask task) {
        if (task == null || task.intent() != RuntimeTask.Intent.MOD) return false;

        // The key is the id with its first "mod-" removed, so a task built with modId "a" uses the
        // key "a".
        String modId = task.worldId().replaceFirst("mod-", "");
        RuntimeWorldState state = modStates.computeIfAbsent(modId, k -> new RuntimeWorldState());

        if (!state.canStage(task)) return false;

        // The task is counted before submission and released in finally, so the count drops even
        // when execute() throws, letting commitWorld() see the state go idle.
        state.incrementTasks();
        executor.submit(() -> {
            try {
                executeTask(task);
            } finally {
                state.decrementTasks();
            }
        });
        return true;
    }

    public void commitWorld(String worldId) {
        RuntimeWorldState state = modStates.get(worldId);
        if (state == null) return;
        // Polls every millisecond. An interrupt is swallowed and the wait continues until the
        // state is idle.
        while (!state.isIdle()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void denyWrites(String worldId, String owner) {
        RuntimeWorldState state = modStates.get(worldId);
        if (state != null) state.denyWrites();
        System.out.println("[MOD TASK] Writes denied for mod " + worldId + ": " + owner);
    }

    public void onWorldUnload(String worldId) {
        // The state is removed before it is marked, so a later stage() for the same key builds a
        // fresh state.
        RuntimeWorldState state = modStates.remove(worldId);
        if (state != null) state.markUnloading();
        System.out.println("[MOD TASK] Mod unloaded: " + worldId);
    }

    public void shutdown() {
        // Interrupts running tasks and discards any still queued.
        executor.shutdownNow();
    }
}
