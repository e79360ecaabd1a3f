/*
 * Builds RuntimeTask objects through static factories, attaches the world's state from
 * RuntimeRegistry, and passes each task to ElvaVanScheduler.stage, returning its boolean result
 * unchanged. The public stage methods differ only in which factory they call and which defaults
 * they fill in; none of them runs work directly. The core and ray-tracing service references are
 * handed out unchanged by the accessors.
 */
package com.elvavan.runtime;

import com.elvavan.runtime.factory.RuntimeTaskFactory;
import com.elvavan.runtime.mod.RuntimeTaskFactoryMod;
import com.elvavan.runtime.perception.RuntimeRayTracingService;
import com.elvavan.runtime.scheduler.ElvaVanScheduler;
import com.pulsethread.PulseThreadCore;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ElvaVanManager
 *
 * Plugin-scoped Runtime orchestrator.
 *
 * Responsibilities:
 * - Hold references to PulseThreadCore, ElvaVanScheduler, RuntimeRayTracingService
 * - Provide unified staging API
 *
 * Guarantees:
 * - Core / Scheduler references are injected
 * - All task staging flows through ElvaVanScheduler
 */
public final class ElvaVanManager {

    private final JavaPlugin runtimePlugin;

    private final PulseThreadCore core;
    private final ElvaVanScheduler scheduler;
    private final RuntimeRayTracingService rayTracingService;

    public ElvaVanManager(
            JavaPlugin runtimePlugin,
            PulseThreadCore core,
            ElvaVanScheduler scheduler,
            RuntimeRayTracingService rayTracingService
    ) {
        this.runtimePlugin = Objects.requireNonNull(runtimePlugin, "runtimePlugin");
        this.core = Objects.requireNonNull(core, "core");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.rayTracingService = Objects.requireNonNull(rayTracingService, "rayTracingService");
    }

    /* ------------------------------------------------------------------
     * Accessors
     * ------------------------------------------------------------------ */

    public PulseThreadCore core() {
        return core;
    }

    public RuntimeRayTracingService rayTracing() {
        return rayTracingService;
    }

    /**
     * @deprecated Use {@link #rayTracing()} instead.
     */
    @Deprecated
    public RuntimeRayTracingService getRayTracing() {
        // Both deprecated getters return the same instance as rayTracing().
        return rayTracing();
    }

    /**
     * @deprecated Use {@link #rayTracing()} instead.
     */
    @Deprecated
    public RuntimeRayTracingService getRayTracingService() {
        return rayTracing();
    }

    /* ------------------------------------------------------------------
     * Internal helper for RuntimeTaskFactory interop
     * ------------------------------------------------------------------ */

    private boolean stage(RuntimeTask task) {
        // Inject WorldState at enqueue time
        task.setWorldState(RuntimeRegistry.worldState(task.worldId()));
        // The world state is looked up when the task is staged, not when it later runs, so it
        // reflects the registry at enqueue time; it is set before the task is handed over, so the
        // scheduler never receives the task without it.
        return scheduler.stage(task);
    }

    /* ------------------------------------------------------------------
     * Primary staging APIs
     * ------------------------------------------------------------------ */

    public boolean stageRead(String worldId, Runnable action, String owner, int priority) {
        // Uses the top-level com.elvavan.runtime.RuntimeTask, which is a different type from the
        // nested PaperRuntimeScheduler.RuntimeTask and cannot be passed to that scheduler.
        return stage(RuntimeTask.readTask(worldId, action, owner, priority));
    }

    public boolean stageWrite(String worldId, Runnable action, String owner, int priority) {
        return stage(RuntimeTask.writeTask(worldId, action, owner, priority));
    }

    public boolean stagePhysics(
            World world,
            int x,
            int y,
            int z,
            Material material,
            boolean explosion,
            boolean particle,
            String owner,
            int priority
    ) {
        return stage(
                RuntimeTaskFactory.physicsTask(
                        world,
                        x,
                        y,
                        z,
                        material,
                        explosion,
                        particle,
                        owner,
                        priority
                )
        );
    }

    public boolean stageTnt(TNTPrimed tnt, String owner, int priority) {
        return stage(RuntimeTaskFactory.tntTask(tnt, owner, priority));
    }

    public boolean stageEntity(Entity entity, String owner, int priority) {
        return stage(RuntimeTaskFactory.entityTask(entity, owner, priority));
    }

    public boolean stageStructure(String worldId, int x, int z, String owner) {
        // Priority is fixed at 1 here; callers of either stageStructure overload cannot choose it.
        return stage(RuntimeTaskFactory.structureTask(worldId, x, z, owner, 1));
    }

    /**
     * Convenience overload (origin 0, 0; default priority = 1)
     */
    public boolean stageStructure(String worldId, String owner) {
        return stageStructure(worldId, 0, 0, owner);
    }

    /**
     * This five-argument form goes through RuntimeTaskFactory, whose tasks ElvaVanLayer's MOD
     * handler expects to carry a wrapped ModTaskPayload.
     */
    public boolean stageMod(
            String modId,
            String action,
            Map<String, Object> data,
            String owner,
            int priority
    ) {
        return stage(RuntimeTaskFactory.modTask(modId, action, data, owner, priority));
    }

    /**
     * This four-argument form goes through RuntimeTaskFactoryMod instead, whose tasks
     * ElvaVanLayer's MOD handler expects to carry a bare ModPayload; this call passes no priority,
     * so the factory supplies it.
     */
    public boolean stageMod(
            String modId,
            String action,
            Map<String, Object> data,
            String owner
    ) {
        return stage(
                RuntimeTaskFactoryMod.modTask(
                        modId,
                        action,
                        data,
                        owner
                )
        );
    }
}
