// Small working replacement of the PulseThreadCore plug-in, written from ElvaVan's calls only: it
// applies physics to the stand-in world and hands queued work to the server's primary thread.
package com.pulsethread;

import com.pulsethread.math.EntityTask;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loaded under the name "PulseThreadCore"; its config is its data folder's config.yml.
 */
public final class PulseThreadCore extends JavaPlugin {

    /** Sets the block without a physics update, with the explosion and particles that are asked for. */
    public void submitPhysics(World world, int x, int y, int z, Material material, boolean explosion, boolean particle) {
        world.getBlockAt(x, y, z).setType(material, false);
        if (explosion) world.createExplosion(x + 0.5, y + 0.5, z + 0.5, 0f, false, false);
        if (particle) world.spawnParticle(Particle.BLOCK, x + 0.5, y + 0.5, z + 0.5, 5, material.createBlockData());
    }

    /** Runs the task on the primary thread at the next tick. */
    public void runGlobal(Runnable task) {
        Bukkit.getScheduler().runTask(this, task);
    }

    /**
     * Applies the task on the primary thread at the next tick. The scheduler keeps the order in
     * which tasks are given, so each owner's tasks apply in order.
     */
    public void enqueueApplyForOwner(String owner, Runnable task) {
        Bukkit.getScheduler().runTask(this, task);
    }

    public void submitEntityTask(EntityTask task) {
        getLogger().info("Entity task taken for entity " + task.getEntity().getUniqueId());
    }
}
