/*
 * Static helpers that hand a Runnable to the matching server scheduler: the Bukkit scheduler when
 * not on Folia, or Folia's global, async or region schedulers. The Folia schedulers are reached
 * through reflection, so this class loads without Folia's API. RuntimeThreadHelper.isFolia()
 * chooses the path. On a Folia reflection failure the global and async helpers run the task
 * inline, and the region helper falls back to the global path. runApply bypasses these schedulers
 * and queues the task on PulseThreadCore for an owner.
 */
package com.elvavan.runtime;

import com.pulsethread.PulseThreadCore;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Minimal Bukkit-safe dispatch helpers.
 *
 * Supports Paper/Spigot and Folia (best-effort reflection).
 */
public final class RuntimeDispatch {

    private RuntimeDispatch() {}

    public static void run(JavaPlugin plugin, Runnable task) {
        runGlobal(plugin, task);
    }

    /**
     * Passes the core as the owning plugin, so the task is scheduled under PulseThreadCore rather
     * than ElvaVan.
     */
    public static void run(PulseThreadCore core, Runnable task) {
        runGlobal(core, task);
    }

    public static void runApply(PulseThreadCore core, String ownerId, Runnable task) {
        // A null core or task is silently ignored here, while the other helpers throw
        // NullPointerException.
        if (core == null || task == null) return;
        core.enqueueApplyForOwner(ownerId, task);
    }

    public static void runGlobal(JavaPlugin plugin, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(task, "task");

        if (!RuntimeThreadHelper.isFolia()) {
            // runTask defers to the next server tick even when the caller is already on the main
            // thread.
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }

        try {
            // Paper/Folia: Bukkit.getGlobalRegionScheduler().execute(plugin, task)
            Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            Method m = scheduler.getClass().getMethod("execute", Plugin.class, Runnable.class);
            m.invoke(scheduler, plugin, task);
        } catch (Throwable ignored) {
            // Last resort: run inline.
            task.run();
        }
    }

    public static void runAsync(JavaPlugin plugin, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(task, "task");

        if (!RuntimeThreadHelper.isFolia()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            return;
        }

        try {
            // Folia: Bukkit.getAsyncScheduler().runNow(plugin, Consumer<ScheduledTask> task)
            Object asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
            Method m = asyncScheduler.getClass().getMethod("runNow", Plugin.class, Consumer.class);
            // Folia passes a ScheduledTask handle to the consumer; the handle is discarded and
            // only the Runnable runs.
            Consumer<Object> consumer = ignored -> task.run();
            m.invoke(asyncScheduler, plugin, consumer);
        } catch (Throwable ignored) {
            // This fallback runs on the caller's thread, not asynchronously.
            task.run();
        }
    }

    public static void runAt(JavaPlugin plugin, Location loc, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(loc, "location");
        Objects.requireNonNull(task, "task");

        World w = loc.getWorld();
        // A location without a world cannot be mapped to a region, so the task goes to the global
        // scheduler.
        if (w == null) {
            runGlobal(plugin, task);
            return;
        }
        // Block coordinates are passed here; the overload converts them to chunk coordinates.
        runAt(plugin, w, loc.getBlockX(), loc.getBlockZ(), task);
    }

    public static void runAt(JavaPlugin plugin, World world, int x, int z, Runnable task) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(task, "task");

        if (!RuntimeThreadHelper.isFolia()) {
            // Without Folia the coordinates are ignored and the task runs on the main thread, as
            // in runGlobal.
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }

        try {
            // Folia: Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, Consumer<ScheduledTask>)
            Object regionScheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            Method m = regionScheduler.getClass().getMethod("run", Plugin.class, World.class, int.class, int.class, Consumer.class);
            Consumer<Object> consumer = ignored -> task.run();
            // x >> 4 turns a block coordinate into its chunk coordinate, rounding down: x = 31
            // gives chunk 1 and x = -1 gives chunk -1.
            m.invoke(regionScheduler, plugin, world, x >> 4, z >> 4, consumer);
        } catch (Throwable ignored) {
            // Fallback: run global.
            runGlobal(plugin, task);
        }
    }
}
