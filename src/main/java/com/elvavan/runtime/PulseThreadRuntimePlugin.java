/*
 * Attaches the ElvaVan runtime to an enabled PulseThreadCore plugin and tears it down again.
 * onEnable resolves the core, builds the layer and scheduler, and publishes the scheduler through
 * RuntimeRegistry. It then drains staged tasks into the layer on a one-tick repeating timer,
 * creates the manager, starts the SIS client link and seeds world state for the worlds already
 * loaded. The SIS bridge is not built at enable: ensureSisBridge creates it on demand and
 * maybeUnloadSisBridge drops it when idle, and both synchronize on the plugin. onDisable stops the
 * bridge, the link and the scheduler in that order, swallowing failures.
 */
package com.elvavan.runtime;

import com.elvavan.runtime.net.SISClientLinkService;
import com.elvavan.runtime.perception.RuntimeRayTracingService;
import com.elvavan.runtime.scheduler.ElvaVanScheduler;
import com.elvavan.runtime.sis.PulseSISBridge;
import com.elvavan.runtime.sis.SISDetectorListener;
import com.pulsethread.PulseThreadCore;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PulseThreadRuntimePlugin extends JavaPlugin {

    private ElvaVanManager runtimeManager;
    private PulseThreadCore core;

    private SISClientLinkService sisLink;

    /**
     * Volatile so that peekSisBridge, which is not synchronized, sees the instance written or
     * cleared inside the synchronized create and unload methods.
     */
    private volatile PulseSISBridge sisBridge;

    /**
     * Returns null when no plugin named PulseThreadCore is present, when it is not a
     * PulseThreadCore, or when it is not yet enabled, so onEnable treats all three cases as one
     * failure.
     */
    private PulseThreadCore resolveCore() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PulseThreadCore");
        if (!(plugin instanceof PulseThreadCore)) return null;

        PulseThreadCore c = (PulseThreadCore) plugin;
        return c.isEnabled() ? c : null;
    }

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet.
        saveDefaultConfig();

        core = resolveCore();
        if (core == null) {
            getLogger().severe("PulseThreadCore not found or not enabled. Disabling ElvaVan.");
            // Returning right after disabling leaves every later field null, so runtime(),
            // sisLink() and the onDisable checks must tolerate null.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        ElvaVanLayer layer = new ElvaVanLayer(core, this);
        ElvaVanScheduler scheduler = new ElvaVanScheduler(layer);
        // Registered before the drain timer and manager exist, so RuntimeRegistry.isAvailable() is
        // true from here on and onDisable can reach the scheduler.
        RuntimeRegistry.register(scheduler);
        // Each tick, every staged task is handed to the layer, which carries out its intent.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Keeps polling until the scheduler returns null, emptying the queue each tick rather
            // than taking a fixed number of tasks.
            for (RuntimeTask task; (task = scheduler.poll()) != null; ) layer.schedule(task);
        }, 1L, 1L);

        RuntimeRayTracingService rayTracer = new RuntimeRayTracingService();
        runtimeManager = new ElvaVanManager(this, core, scheduler, rayTracer);

        // Start SIS client link
        sisLink = new SISClientLinkService(this, runtimeManager);
        sisLink.start();

        // A failure here is logged but does not abort enable, so the plugin stays up without the
        // detector listener.
        try {
            Bukkit.getPluginManager().registerEvents(new SISDetectorListener(this, core), this);
        } catch (Throwable t) {
            getLogger().warning("Failed to register SISDetectorListener: " + t.getMessage());
        }

        // Pre-creates a RuntimeWorldState for each world loaded at enable; worlds loaded later get
        // theirs lazily through worldState().
        for (World w : Bukkit.getWorlds()) {
            RuntimeRegistry.worldState(w.getName());
        }

        getLogger().info("ElvaVan enabled and linked to PulseThreadCore.");
    }

    @Override
    public void onDisable() {
        // Each shutdown step sits in its own try block, so a throw from one step still lets the
        // following steps run.
        try {
            if (sisBridge != null) {
                sisBridge.stop();
                sisBridge = null;
            }
        } catch (Throwable ignored) {
        }

        try {
            if (sisLink != null) sisLink.stop();
        } catch (Throwable ignored) {
        }

        try {
            // Nothing was registered if onEnable returned early for a missing core, so the
            // scheduler is shut down only when one is present.
            if (RuntimeRegistry.isAvailable() && RuntimeRegistry.scheduler() != null) {
                RuntimeRegistry.scheduler().shutdown();
            }
        } catch (Throwable ignored) {
        }

        getLogger().info("ElvaVan disabled.");
    }

    public ElvaVanManager runtime() {
        return runtimeManager;
    }

    public SISClientLinkService sisLink() {
        return sisLink;
    }

    /**
     * Returns the current bridge without creating one; the result is null before first use and
     * after an unload.
     */
    public PulseSISBridge peekSisBridge() {
        return sisBridge;
    }

    /**
     * Ensures the SIS bridge exists, creating it reflectively on first use.
     */
    public synchronized PulseSISBridge ensureSisBridge() {
        // Fast path; because the method is synchronized, concurrent first callers build at most
        // one bridge.
        if (sisBridge != null) return sisBridge;

        try {
            Object plugin = this;
            Object coreRef = core;

            Object manager = runtimeManager;
            Object link = sisLink;

            // Try constructors with the most parameters first; each parameter takes
            // the first candidate (plugin, core, manager, link) assignable to it.

            Class<?> cls = Class.forName("com.elvavan.runtime.sis.PulseSISBridge");
            Constructor<?>[] ctors = cls.getDeclaredConstructors();
            // Example: given constructors (plugin, core, manager) and (plugin), the
            // three-parameter one is tried first, and the one-parameter one is tried only if some
            // parameter of the first matches no candidate.
            Arrays.sort(ctors, (first, second) -> Integer.compare(second.getParameterCount(), first.getParameterCount()));

            for (Constructor<?> ctor : ctors) {
                Class<?>[] pt = ctor.getParameterTypes();
                Object[] args = new Object[pt.length];
                boolean ok = true;
                for (int i = 0; i < pt.length; i++) {
                    Object candidate = null;
                    // Candidates are checked in a fixed order, so a parameter of type Object, or
                    // of any supertype shared by several candidates, receives the plugin rather
                    // than a later candidate.
                    if (candidate == null && plugin != null && pt[i].isAssignableFrom(plugin.getClass())) candidate = plugin;
                    if (candidate == null && coreRef != null && pt[i].isAssignableFrom(coreRef.getClass())) candidate = coreRef;
                    if (candidate == null && manager != null && pt[i].isAssignableFrom(manager.getClass())) candidate = manager;
                    if (candidate == null && link != null && pt[i].isAssignableFrom(link.getClass())) candidate = link;
                    // A null field cannot satisfy any parameter, so a constructor that needs it is
                    // skipped.
                    if (candidate == null) {
                        ok = false;
                        break;
                    }
                    args[i] = candidate;
                }
                if (!ok) continue;
                // Needed because getDeclaredConstructors also returns non-public constructors.
                ctor.setAccessible(true);
                sisBridge = (PulseSISBridge) ctor.newInstance(args);
                return sisBridge;
            }

            // Reached when no constructor has every parameter matched.
            throw new IllegalStateException("No compatible PulseSISBridge constructor found.");
        } catch (Throwable t) {
            getLogger().severe("Failed to create PulseSISBridge: " + t.getMessage());
            // Checked reflection exceptions are wrapped unchecked, and sisBridge stays null on
            // failure, so the next call tries again.
            throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
        }
    }

    /**
     * Lazy-unload hook for the SIS bridge: an idle bridge is stopped and dropped, so the next SIS
     * client builds a new one through ensureSisBridge().
     */
    public synchronized void maybeUnloadSisBridge() {
        // Only an idle bridge is dropped; a busy one keeps running and the call does nothing.
        if (sisBridge != null && sisBridge.isIdle()) {
            sisBridge.stop();
            sisBridge = null;
        }
    }

    /**
     * The deprecated aliases delegate to runtime() or sisLink() and return the same instances as
     * those accessors.
     */
    @Deprecated
    public ElvaVanManager getRuntimeManager() {
        return runtime();
    }

    @Deprecated
    public ElvaVanManager getRuntime() {
        return runtime();
    }

    @Deprecated
    public SISClientLinkService getSISLink() {
        return sisLink();
    }

    @Deprecated
    public SISClientLinkService getSisLink() {
        return sisLink();
    }
}
