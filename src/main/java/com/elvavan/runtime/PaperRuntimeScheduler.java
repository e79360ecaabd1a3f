/*
 * A second scheduler, with its own nested task and payload types, that decides per intent whether
 * work runs inline, on a fixed pool, or through core.runGlobal. schedule first rejects any task
 * whose world is marked unloading or has writes denied, then calls one handler per intent. Each
 * handler pulls its payload through the matching getter on RuntimeTask and drops the task when
 * that getter returns null. Where work runs depends on Bukkit.isPrimaryThread and on region locks
 * kept per world. The unload set, the write-denial map and the lock map are concurrent
 * collections, so the control methods at the bottom may be called from any thread.
 */
package com.elvavan.runtime;

import com.pulsethread.PulseThreadCore;
import com.pulsethread.api.PulseThreadAPI;
import com.pulsethread.math.EntityTask;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperRuntimeScheduler {
    private final PulseThreadCore core;
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Pool sized to the processor count, used by WRITE tasks scheduled on the primary thread, by
     * STRUCTURE and by MOD.
     */
    private final ExecutorService secondaryExecutor;
    private final Set<String> unloadingWorlds = ConcurrentHashMap.newKeySet();
    /**
     * Holds only true values: a world is denied by being present, and an absent world counts as
     * allowed.
     */
    private final Map<String, Boolean> writesDenied = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<String>> regionLocks = new ConcurrentHashMap<>();

    public PaperRuntimeScheduler(PulseThreadCore core, JavaPlugin plugin) {
        this.core = Objects.requireNonNull(core);
        this.plugin = Objects.requireNonNull(plugin);
        this.logger = plugin.getLogger();
        this.secondaryExecutor = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors()
        );
    }

    /**
     * Every getter defaults to null, and subclasses override only the one that matches their
     * intent; the handlers treat null as nothing to do. Because this type is nested here, it is
     * distinct from com.elvavan.runtime.RuntimeTask.
     */
    public static abstract class RuntimeTask {
        public enum Intent { ENTITY, PHYSICS, STRUCTURE, WRITE, READ, MOD }
        private final String worldId;
        private final String owner;
        private final Intent intent;

        /**
         * All three fields are required; a null throws NullPointerException at construction.
         */
        protected RuntimeTask(String worldId, String owner, Intent intent) {
            this.worldId = Objects.requireNonNull(worldId);
            this.owner = Objects.requireNonNull(owner);
            this.intent = Objects.requireNonNull(intent);
        }

        public String worldId() { return worldId; }
        public String owner() { return owner; }
        public Intent intent() { return intent; }
        public PhysicsPayload getPhysicsPayload() { return null; }
        public StructurePayload getStructurePayload() { return null; }
        public EntityPayload getEntityPayload() { return null; }
        public ModTaskPayload getModTaskPayload() { return null; }
        public Runnable getRunnable() { return null; }
    }

    public static final class PhysicsPayload {
        public final String worldId; public final int x; public final int y; public final int z;
        public final String regionKey; public final Material block; public final boolean explosion; public final boolean particle;
        public PhysicsPayload(String worldId, int x, int y, int z, Material block, boolean explosion, boolean particle) {
            this.worldId = Objects.requireNonNull(worldId);
            this.x = x; this.y = y; this.z = z;
            this.block = Objects.requireNonNull(block);
            this.explosion = explosion; this.particle = particle;
            // The arithmetic shift rounds toward negative infinity, so x=-1 gives chunk -1 rather
            // than 0, and x=37, z=-5 gives "2:-1".
            this.regionKey = (x >> 4) + ":" + (z >> 4);
        }
    }

    public static final class StructurePayload {
        public final String worldId; public final String regionKey;
        public StructurePayload(String worldId, int x, int z) {
            this.worldId = Objects.requireNonNull(worldId);
            this.regionKey = (x >> 4) + ":" + (z >> 4);
        }
    }

    public static final class EntityPayload {
        public final Entity entity; public final String regionKey;
        public EntityPayload(Entity entity) {
            this.entity = Objects.requireNonNull(entity);
            // The key is taken from the entity's position when the payload is built, so it does
            // not follow the entity afterwards.
            this.regionKey = (entity.getLocation().getBlockX() >> 4) + ":" + (entity.getLocation().getBlockZ() >> 4);
        }
    }

    public static final class ModTaskPayload {
        public final String modId; public final String action; public final Map<String, Object> data;
        public ModTaskPayload(String modId, String action, Map<String, Object> data) {
            // All three fields are required, though an empty data map is accepted.
            this.modId = Objects.requireNonNull(modId); this.action = Objects.requireNonNull(action); this.data = Objects.requireNonNull(data);
        }
    }

    private void executeRead(RuntimeTask task) {
        Runnable r = task.getRunnable();
        if (r == null) return;

        // On the primary thread a READ always runs inline; on any other thread it runs inline only
        // while the world has no locked region, and otherwise goes to core.runGlobal.
        if (Bukkit.isPrimaryThread() || isRegionSafe(task.worldId(), null)) {
            r.run();
        } else {
            core.runGlobal(r);
        }
    }

    private void executeWrite(RuntimeTask task) {
        Runnable r = task.getRunnable();
        if (r == null) return;

        // Traced by case: off the primary thread a WRITE always goes to core.runGlobal, and on it
        // any lock in the world also sends it there; only a primary-thread WRITE in a world with
        // no locks reaches the pool.
        if (!Bukkit.isPrimaryThread()) {
            core.runGlobal(r);
            return;
        }

        if (!isRegionSafe(task.worldId(), null)) {
            core.runGlobal(r);
            return;
        }

        // The Future returned by submit is discarded, so this catch is the only report of a
        // failing WRITE.
        secondaryExecutor.submit(() -> {
            try {
                r.run();
            } catch (Exception e) {
                logger.warning("[Scheduler] WRITE task failed: " + e.getMessage());
            }
        });
    }

    private void executeEntity(RuntimeTask task) {
        EntityPayload p = task.getEntityPayload();
        if (p == null || p.entity == null) {
            logger.warning("[Scheduler] ENTITY task missing payload or entity: " + task.owner());
            return;
        }
        // The anonymous EntityTask is bound to the plugin, and its execute hook passes the task
        // itself to core.submitEntityTask; EntityTask.submit decides when that hook runs.
        new EntityTask(p.entity, plugin) {
            @Override protected void execute() {
                core.submitEntityTask(this);
            }
        }.submit();
    }

    private void executePhysics(RuntimeTask task) {
        PhysicsPayload p = task.getPhysicsPayload();
        if (p == null) return;

        // Resolves the world by name on the calling thread; an unknown name drops the task
        // silently.
        World world = Bukkit.getWorld(p.worldId);
        if (world == null) return;

        Runnable phys = () -> core.submitPhysics(
            world, p.x, p.y, p.z,
            p.block, p.explosion, p.particle
        );

        // When the chunk key is not locked, physics runs inline on the caller's thread rather than
        // on the pool.
        if (isRegionSafe(p.worldId, p.regionKey)) phys.run();
        else core.runGlobal(phys);
    }

    private void executeStructure(RuntimeTask task) {
        StructurePayload p = task.getStructurePayload();
        if (p == null) return;

        Runnable structureJob = () -> {
            try {
                // The world lookup happens inside the job, on whichever thread runs it, and a
                // missing world skips the call without a log line.
                World w = Bukkit.getWorld(p.worldId);
                if (w != null) PulseThreadAPI.submitStructureTask(core, w, false);
            } catch (Exception e) {
                logger.warning("[Scheduler] STRUCTURE task failed: " + e.getMessage());
            }
        };

        if (isRegionSafe(p.worldId, p.regionKey)) secondaryExecutor.submit(structureJob);
        else core.runGlobal(structureJob);
    }

    private void executeModTask(RuntimeTask task) {
        ModTaskPayload p = task.getModTaskPayload();
        if (p == null) return;

        // MOD work always goes to the pool whatever the locks, and it writes to standard output
        // rather than to the logger.
        secondaryExecutor.submit(() -> {
            try {
                System.out.println("[MOD TASK EXECUTE] Mod=" + p.modId + ", Action=" + p.action + ", Owner=" + task.owner());
            } catch (Exception e) {
                logger.warning("[Scheduler] Mod task failed: " + e.getMessage());
            }
        });
    }

    private boolean canExecuteTask(RuntimeTask task) {
        // Both checks apply to every intent, so denyWorldWrites also blocks READ, ENTITY and every
        // other task for that world.
        return !unloadingWorlds.contains(task.worldId()) &&
            !writesDenied.getOrDefault(task.worldId(), false);
    }

    /**
     * A null regionKey (READ and WRITE) counts as safe only while the world has no locked regions.
     * A non-null key is unsafe when found in the world's lock set, and an empty set left by
     * unlockRegion counts as unlocked.
     */
    private boolean isRegionSafe(String worldId, String regionKey) {
        Set<String> locked = regionLocks.get(worldId);
        if (locked == null || locked.isEmpty()) return true;
        return regionKey != null && !locked.contains(regionKey);
    }

    public void schedule(RuntimeTask task) {
        Objects.requireNonNull(task, "RuntimeTask cannot be null");

        if (!canExecuteTask(task)) {
            // Only the owner is logged; schedule returns nothing, so callers cannot detect the
            // rejection.
            logger.warning("[Scheduler] Task blocked due to world state: " + task.owner());
            return;
        }

        switch (task.intent()) {
            case READ -> executeRead(task);
            case WRITE -> executeWrite(task);
            case ENTITY -> executeEntity(task);
            case PHYSICS -> executePhysics(task);
            case STRUCTURE -> executeStructure(task);
            case MOD -> executeModTask(task);
            default -> {}
        }
    }

    public void markWorldUnloading(String worldId) {
        unloadingWorlds.add(worldId);
    }

    public void markWorldLoaded(String worldId) {
        unloadingWorlds.remove(worldId);
    }

    public void denyWorldWrites(String worldId) {
        writesDenied.put(worldId, true);
    }

    public void allowWorldWrites(String worldId) {
        writesDenied.remove(worldId);
    }

    public void shutdown() {
        // After shutdownNow, running jobs are interrupted and queued ones dropped, and any later
        // pool submit throws RejectedExecutionException out of schedule.
        secondaryExecutor.shutdownNow();
    }

    public void lockRegion(String worldId, String regionKey) {
        // The per-world set is created atomically; keys are not counted, so a key locked twice is
        // released by a single unlock.
        regionLocks.computeIfAbsent(worldId, __ -> ConcurrentHashMap.newKeySet()).add(regionKey);
    }

    public void unlockRegion(String worldId, String regionKey) {
        Set<String> locked = regionLocks.get(worldId);
        // Leaves the emptied set in place, which isRegionSafe treats as unlocked.
        if (locked != null) locked.remove(regionKey);
    }
}
