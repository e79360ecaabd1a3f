// Part of the PulseThreadCore replacement: the static entry points ElvaVan calls.
package com.pulsethread.api;

import com.pulsethread.PulseThreadCore;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class PulseThreadAPI {

    private PulseThreadAPI() {}

    /** Takes the entity's AI work. */
    public static void submitEntityAITask(Entity entity) {
        Bukkit.getPluginManager().getPlugin("PulseThreadCore").getLogger()
                .info("Entity AI task taken for entity " + entity.getUniqueId());
    }

    /** Takes a structure task for the world. */
    public static void submitStructureTask(PulseThreadCore core, World world, boolean async) {
        core.getLogger().info("Structure task taken for world " + world.getName());
    }
}
