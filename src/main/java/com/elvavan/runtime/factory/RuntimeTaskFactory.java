/*
 * Builds RuntimeTask instances for five kinds of task (physics, TNT, entity, structure and mod).
 * Each is an anonymous subclass that fixes intent() and implements execute() over values captured
 * from the factory arguments. Each builder first rejects a null world, TNT, entity or id. It then
 * packs its arguments into a payload object and passes a world name or id, a flag, the owner, the
 * priority and that payload to the RuntimeTask constructor.
 */
package com.elvavan.runtime.factory;

import com.elvavan.runtime.PayloadClasses;
import com.elvavan.runtime.RuntimeTask;
import com.elvavan.runtime.mod.ModPayload;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;

public final class RuntimeTaskFactory {

    private RuntimeTaskFactory() {}

    public static RuntimeTask physicsTask(
            World world,
            int x, int y, int z,
            Material block,
            boolean causeExplosion,
            boolean particle,
            String owner,
            int priority
    ) {
        Objects.requireNonNull(world, "world");
        // The payload stores the world's name, not the World, alongside the coordinates, block and
        // both flags.
        PayloadClasses.PhysicsPayload payload = new PayloadClasses.PhysicsPayload(world.getName(), x, y, z, block, causeExplosion, particle);
        // The world name is read once, at build time, while execute() later acts on the captured
        // World object itself.
        return new RuntimeTask(world.getName(), true, owner, priority, payload) {
            @Override
            public Intent intent() {
                return Intent.PHYSICS;
            }

            @Override
            public void execute() {
                if (world != null) {
                    // Passing false as the second argument sets the block without applying physics
                    // updates.
                    world.getBlockAt(x, y, z).setType(block, false);
                    if (causeExplosion) {
                        // Power 0 with fire and block breaking both off; the +0.5 offsets put the
                        // effect at the centre of the block.
                        world.createExplosion(x + 0.5, y + 0.5, z + 0.5, 0f, false, false);
                    }
                    if (particle) {
                        // Five particles at the block's centre, using the data of the block just
                        // placed so the particles match it.
                        world.spawnParticle(
                                Particle.BLOCK,
                                x + 0.5, y + 0.5, z + 0.5,
                                5,
                                block.createBlockData()
                        );
                    }
                }
            }
        };
    }


    public static RuntimeTask tntTask(
            TNTPrimed tnt,
            String owner,
            int priority
    ) {
        Objects.requireNonNull(tnt, "tnt");
        PayloadClasses.TNTPayload payload = new PayloadClasses.TNTPayload(tnt);
        // The world name comes from the TNT's world at build time, not when the task runs.
        return new RuntimeTask(tnt.getWorld().getName(), true, owner, priority, payload) {
            @Override
            public Intent intent() {
                return Intent.PHYSICS;
            }

            @Override
            public void execute() {
                // Only a TNT not yet dead is replaced: a fresh TNTPrimed is spawned at its current
                // location before the original goes.
                if (!tnt.isDead()) {
                    tnt.getWorld().spawn(tnt.getLocation(), TNTPrimed.class);
                    tnt.remove(); // исходный удаляем
                }
            }
        };
    }


    public static RuntimeTask entityTask(
            Entity entity,
            String owner,
            int priority
    ) {
        Objects.requireNonNull(entity, "entity");
        PayloadClasses.EntityPayload payload = new PayloadClasses.EntityPayload(entity);
        return new RuntimeTask(entity.getWorld().getName(), true, owner, priority, payload) {
            @Override
            public Intent intent() {
                return Intent.ENTITY;
            }

            @Override
            public void execute() {
                // A dead entity is skipped, so only a live one is removed.
                if (!entity.isDead()) {
                    entity.remove();
                }
            }
        };
    }


    public static RuntimeTask structureTask(
            String worldId,
            int x,
            int z,
            String owner,
            int priority
    ) {
        Objects.requireNonNull(worldId, "worldId");
        PayloadClasses.StructurePayload payload = new PayloadClasses.StructurePayload(worldId, x, z);
        // Unlike the physics, TNT and entity builders, this one uses the id exactly as given and
        // passes false for the flag.
        return new RuntimeTask(worldId, false, owner, priority, payload) {
            @Override
            public Intent intent() {
                return Intent.STRUCTURE;
            }

            @Override
            public void execute() {
            }
        };
    }

    public static RuntimeTask modTask(
            String modId,
            String action,
            Map<String, Object> data,
            String owner,
            int priority
    ) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(data, "data");

        PayloadClasses.ModTaskPayload payload = new PayloadClasses.ModTaskPayload(new ModPayload(modId, action, data));

        // The "mod-" prefix is what ModRuntimeScheduler.stage strips to find per-mod state. Here
        // the ModPayload is wrapped in a ModTaskPayload rather than passed directly.
        return new RuntimeTask("mod-"+modId, false, owner, priority, payload) {
            @Override
            public Intent intent() {
                return Intent.MOD;
            }

            @Override
            public void execute() {
                // Only logs the mod id, action and owner; the data map travels in the payload but
                // is not read here.
                System.out.println("[MOD TASK EXECUTE] ModId=" + modId + ", Action=" + action + ", Owner=" + owner);
            }
        };
    }
}
