/*
 * Routes each RuntimeTask, by its intent, to one of three places: the calling thread, a fixed pool
 * sized to the processor count, or the main thread through RuntimeDispatch.runApply. schedule is
 * the single entry point. It drops tasks that fail the lifecycle check or that belong to a world
 * marked as unloading. It then calls a per-intent handler, which reads the payload by instanceof
 * against the PayloadClasses types. The choice between pool and main thread rests on isRegionSafe,
 * which reads the region locks set through lockRegion and unlockRegion. All shared state sits in
 * concurrent collections, so the lock and unload methods may be called from any thread while tasks
 * are being scheduled.
 */
package com.elvavan.runtime;

import com.elvavan.runtime.mod.ModPayload;
import com.pulsethread.PulseThreadCore;
import com.pulsethread.api.PulseThreadAPI;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class ElvaVanLayer {

    private final PulseThreadCore core;
    private final Logger logger;
    /**
     * WRITE, PHYSICS, STRUCTURE and MOD work all share this fixed pool; Math.max(1, ...) keeps the
     * thread count at least one, which newFixedThreadPool requires.
     */
    private final ExecutorService secondaryExecutor;
    /**
     * World ids for which schedule rejects every task until markWorldLoaded removes them.
     */
    private final Set<String> unloadingWorlds = ConcurrentHashMap.newKeySet();
    /**
     * Per world id, the set of locked region keys in the "chunkX:chunkZ" form that PayloadClasses
     * builds; a missing or empty set means the world is unlocked.
     */
    private final ConcurrentMap<String, Set<String>> regionLocks = new ConcurrentHashMap<>();

    public ElvaVanLayer(PulseThreadCore core) {
        this.core = Objects.requireNonNull(core, "core");
        this.logger = core.getLogger();
        this.secondaryExecutor = Executors.newFixedThreadPool(
                Math.max(1, Runtime.getRuntime().availableProcessors())
        );
    }

    public ElvaVanLayer(PulseThreadCore core, JavaPlugin plugin) {
        this(core);
    }

    /**
     * Runs a Runnable payload through dispatchToThread, so it executes inline on the caller's
     * thread unless the task requires the main thread and the caller is elsewhere; other payloads
     * are dropped without a log line, unlike the other intents.
     */
    private void executeRead(RuntimeTask task) {
        // READ accepte Runnable dans payload (sans forcer le main thread ici).
        Object p = task.payload();
        if (p instanceof Runnable r) {
            dispatchToThread(task, r);
        }
        // Modèle: ignore si payload invalide
    }

    /**
     * Uses the world-level check with a null region key, so a WRITE reaches the pool only while
     * its world has no locked region; a single lock anywhere in the world sends every WRITE to the
     * main thread.
     */
    private void executeWrite(RuntimeTask task) {
        Object p = task.payload();
        if (!(p instanceof Runnable r)) {
            // Modèle: ignore si payload invalide
            return;
        }

        // If region unlocked: execute on secondaryExecutor, logging a failure as STRUCTURE does
        if (isRegionSafe(task.worldId(), null)) {
            // A Runnable submitted to an executor keeps any exception inside the returned Future,
            // which is discarded here, so this catch is the only place a failure becomes visible.
            secondaryExecutor.submit(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    logger.warning("[ElvaVan] WRITE task failed: " + t.getMessage());
                }
            });
            return;
        }

        // Otherwise fallback to Bukkit main thread
        dispatchToMainThread(task.owner(), r);
    }

    /**
     * Hands the entity straight to PulseThreadAPI on the calling thread; this intent consults
     * neither the region locks nor the main thread.
     */
    private void executeEntity(RuntimeTask task) {
        Object p = task.payload();
        if (!(p instanceof PayloadClasses.EntityPayload ep)) {
            logger.warning("[ElvaVan] Invalid ENTITY payload for task: owner=" + task.owner());
            return;
        }

        // Hand entity AI/navigation over to PulseThreadAPI
        try {
            PulseThreadAPI.submitEntityAITask(ep.entity);
        } catch (Throwable t) {
            logger.warning("[ElvaVan] ENTITY task failed: " + t.getMessage());
        }
    }

    private void executePhysics(RuntimeTask task) {
        Object p = task.payload();
        // This check must come before the PhysicsPayload check, because a TNTPayload is not a
        // PhysicsPayload and would otherwise be logged as invalid; the branch runs task.execute
        // itself rather than anything built from the payload.
        if (p instanceof PayloadClasses.TNTPayload) {
            // A TNT task replaces the entity itself, which only the main thread may do.
            dispatchToMainThread(task.owner(), task::execute);
            return;
        }
        if (!(p instanceof PayloadClasses.PhysicsPayload pp)) {
            logger.warning("[ElvaVan] Invalid PHYSICS payload for task: owner=" + task.owner());
            return;
        }

        // Resolves the world by name on the calling thread; an unknown name drops the task without
        // logging.
        final World w = Bukkit.getWorld(pp.worldId);
        if (w == null) return;

        Runnable r = () ->
                core.submitPhysics(w, pp.x, pp.y, pp.z, pp.block, pp.explosion, pp.particle);

        // Unlike WRITE, this uses the payload's own region key, so only a lock on that exact chunk
        // key forces the main thread: a lock on "2:-1" sends a block at x=37, z=-5 to the main
        // thread but leaves x=100, z=0 (key "6:0") on the pool.
        if (isRegionSafe(pp.worldId, pp.regionKey)) {
            secondaryExecutor.submit(r);
        } else {
            dispatchToMainThread(task.owner(), r);
        }
    }

    private void executeStructure(RuntimeTask task) {
        Object p = task.payload();
        if (!(p instanceof PayloadClasses.StructurePayload sp)) {
            logger.warning("[ElvaVan] Invalid STRUCTURE payload for task: owner=" + task.owner());
            return;
        }

        final World w = Bukkit.getWorld(sp.worldId);
        if (w == null) return;

        Runnable r = () -> {
            try {
                // The coordinates only choose the thread, through the region key;
                // submitStructureTask receives just the world.
                PulseThreadAPI.submitStructureTask(core, w, false);
            } catch (Throwable t) {
                logger.warning("[ElvaVan] STRUCTURE task failed: " + t.getMessage());
            }
        };

        if (isRegionSafe(sp.worldId, sp.regionKey)) {
            secondaryExecutor.submit(r);
        } else {
            dispatchToMainThread(task.owner(), r);
        }
    }

    private void executeModTask(RuntimeTask task) {
        Object p = task.payload();
        // RuntimeTaskFactoryMod's tasks carry a bare ModPayload, RuntimeTaskFactory's a wrapped one.
        ModPayload mod = p instanceof PayloadClasses.ModTaskPayload mp ? mp.mod : p instanceof ModPayload bare ? bare : null;
        if (mod == null) {
            logger.warning("[ElvaVan] Invalid MOD payload for task: owner=" + task.owner());
            return;
        }

        Runnable r = () -> {
            try {
                logger.info("[ElvaVan][MOD] mod=" + mod.modId + ", action=" + mod.action + ", owner=" + task.owner());
            } catch (Throwable t) {
                logger.warning("[ElvaVan] MOD task failed: " + t.getMessage());
            }
        };
        // MOD tasks always go to the pool, whatever the region locks; the job only writes a log
        // line naming the mod, the action and the owner.
        secondaryExecutor.submit(r);
    }

    // ------------------------------------------------------------
    // Dispatch
    // ------------------------------------------------------------

    private void dispatchToThread(RuntimeTask task, Runnable r) {
        // Runs inline when the task needs no main thread or the caller is already on it; otherwise
        // it hops to the main thread.
        if (task.requiresMainThread() && !RuntimeThreadHelper.isMainThread()) {
            dispatchToMainThread(task.owner(), r);
            return;
        }
        r.run();
    }

    private void dispatchToMainThread(String owner, Runnable r) {
        // Every main-thread hop in this class goes through here, passing the owner along to
        // RuntimeDispatch.runApply.
        RuntimeDispatch.runApply(core, owner, r);
    }

    // ------------------------------------------------------------
    // Region safety
    // ------------------------------------------------------------

    private boolean isRegionSafe(String worldId, String regionKey) {
        // Example for world "w" with locks {"2:-1"}: key "2:-1" is unsafe, "3:0" is safe and null
        // is unsafe; after unlockRegion("w", "2:-1") the set is empty and all three count as safe.
        Set<String> locked = regionLocks.get(worldId);
        if (locked == null || locked.isEmpty()) return true;
        // A null regionKey (a WRITE, bound to no region) counts as safe only while the world has no
        // locks. An empty lock set left by unlockRegion also counts as unlocked.
        return regionKey != null && !locked.contains(regionKey);
    }

    // ------------------------------------------------------------
    // Entry point: schedule(RuntimeTask)
    // ------------------------------------------------------------

    /**
     * Ordre d'exécution:
     * 1. canExecute (cycle-of-life)
     * 2. worldUnloading guard
     * 3. dispatch by intent
     * 4. entity/physics/structure execution
     */
    public void schedule(RuntimeTask task) {
        Objects.requireNonNull(task, "RuntimeTask cannot be null");

        // 1) Lifecycle (cycle-of-life)
        if (!task.canExecute()) {
            // Rejected tasks are only logged; schedule returns nothing, so a caller cannot tell a
            // dropped task from a dispatched one.
            logger.warning("[ElvaVan] Task blocked by lifecycle: owner=" + task.owner() + ", intent=" + task.intent());
            return;
        }

        // 2) World unload guard
        if (unloadingWorlds.contains(task.worldId())) {
            logger.warning("[ElvaVan] Task denied during world unload: owner=" + task.owner() + ", world=" + task.worldId());
            return;
        }

        // 3) Dispatch
        switch (task.intent()) {
            case READ -> executeRead(task);
            case WRITE -> executeWrite(task);
            case ENTITY -> executeEntity(task);
            case PHYSICS -> executePhysics(task);
            case STRUCTURE -> executeStructure(task);
            case MOD -> executeModTask(task);
            default -> logger.warning("[ElvaVan] Unknown intent: " + task.intent());
        }
    }

    // ------------------------------------------------------------
    // Region lock API (minimal)
    // ------------------------------------------------------------

    public void lockRegion(String worldId, String regionKey) {
        // computeIfAbsent creates the world's set atomically, so concurrent first locks on one
        // world share a single set; the set does not count locks, so locking a key twice and
        // unlocking it once leaves it unlocked.
        regionLocks.computeIfAbsent(worldId, k -> ConcurrentHashMap.newKeySet()).add(regionKey);
    }

    public void unlockRegion(String worldId, String regionKey) {
        Set<String> locked = regionLocks.get(worldId);
        // The emptied set stays in the map, and isRegionSafe treats it the same as no entry;
        // unlocking in an unknown world does nothing.
        if (locked != null) locked.remove(regionKey);
    }

    // ------------------------------------------------------------
    // World unload API (minimal)
    // ------------------------------------------------------------

    public void markWorldUnloading(String worldId) {
        // Only schedule checks this set, so tasks already handed to the pool or to the main thread
        // still run.
        unloadingWorlds.add(worldId);
    }

    public void markWorldLoaded(String worldId) {
        unloadingWorlds.remove(worldId);
    }

    // ------------------------------------------------------------
    // Shutdown
    // ------------------------------------------------------------

    public void shutdown() {
        // shutdownNow interrupts running pool jobs and discards queued ones; any later schedule
        // that reaches a pool submit throws RejectedExecutionException.
        secondaryExecutor.shutdownNow();
    }
}
