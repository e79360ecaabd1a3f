// Part of the PulseThreadCore replacement: work on one entity that runs on the primary thread.
package com.pulsethread.math;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class EntityTask {

    private final Entity entity;
    private final JavaPlugin plugin;

    public EntityTask(Entity entity, JavaPlugin plugin) {
        this.entity = entity;
        this.plugin = plugin;
    }

    protected abstract void execute();

    public Entity getEntity() {
        return entity;
    }

    /** Runs execute() now on the primary thread, or there at the next tick. */
    public void submit() {
        if (Bukkit.isPrimaryThread()) execute();
        else Bukkit.getScheduler().runTask(plugin, this::execute);
    }
}
