/*
 * Exercises PaperRuntimeScheduler's routing by intent. Each anonymous RuntimeTask subclass
 * overrides only the accessor its intent needs: getRunnable for READ and WRITE, getPhysicsPayload
 * for PHYSICS, getEntityPayload for ENTITY. Reads and physics run inline while nothing is locked.
 * A locked region moves physics to the next tick, and a write waits for the primary thread while
 * its world has a lock. Denying writes or marking the world unloading blocks even reads. After
 * markWorldLoaded, a read from the test thread still waits a tick because the earlier lock is
 * never released.
 */
package com.elvavan.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaperRuntimeSchedulerTest {

    @TempDir
    Path folder;

    /**
     * Builds a READ task for world "world" owned by "owner", whose runnable is the given action.
     */
    private static PaperRuntimeScheduler.RuntimeTask read(Runnable action) {
        return new PaperRuntimeScheduler.RuntimeTask("world", "owner", PaperRuntimeScheduler.RuntimeTask.Intent.READ) {
            @Override
            public Runnable getRunnable() {
                return action;
            }
        };
    }

    /**
     * Builds a PHYSICS task that sets block (x,64,1) to glass, with both boolean flags false as
     * passed to PhysicsPayload.
     */
    private static PaperRuntimeScheduler.RuntimeTask physics(int x) {
        PaperRuntimeScheduler.PhysicsPayload payload =
                new PaperRuntimeScheduler.PhysicsPayload("world", x, 64, 1, Material.GLASS, false, false);
        return new PaperRuntimeScheduler.RuntimeTask("world", "owner", PaperRuntimeScheduler.RuntimeTask.Intent.PHYSICS) {
            @Override
            public PaperRuntimeScheduler.PhysicsPayload getPhysicsPayload() {
                return payload;
            }
        };
    }

    @Test
    void routesEachIntentAndBlocksEveryIntentWhileWritesAreDenied() {
        try (TestServer s = TestServer.start(folder)) {
            PaperRuntimeScheduler scheduler = new PaperRuntimeScheduler(s.core, s.plugin);
            AtomicInteger reads = new AtomicInteger();
            // Nothing is locked yet, so the read runs during schedule and the counter is 1 right
            // away.
            scheduler.schedule(read(reads::incrementAndGet));
            assertEquals(1, reads.get());
            scheduler.schedule(physics(1));
            assertEquals(Material.GLASS, s.world.getBlockAt(1, 64, 1).getType(), "an unlocked region runs inline");

            scheduler.lockRegion("world", "0:0");
            scheduler.schedule(physics(2));
            assertEquals(Material.AIR, s.world.getBlockAt(2, 64, 1).getType());
            s.server.tick(1);
            assertEquals(Material.GLASS, s.world.getBlockAt(2, 64, 1).getType(), "a locked region goes through runGlobal");
            List<Boolean> writesOnPrimary = new CopyOnWriteArrayList<>();
            // Scheduled from the primary thread, the write still needs a tick. It records whether
            // it ran on the primary thread.
            s.server.sync(() -> scheduler.schedule(new PaperRuntimeScheduler.RuntimeTask("world", "owner", PaperRuntimeScheduler.RuntimeTask.Intent.WRITE) {
                @Override
                public Runnable getRunnable() {
                    return () -> writesOnPrimary.add(Bukkit.isPrimaryThread());
                }
            }));
            s.server.tick(1);
            assertEquals(List.of(true), writesOnPrimary, "a write waits for the main thread while its world has a lock");

            // The entity task is checked only through its log line, which carries the entity's
            // UUID.
            Entity zombie = new Entity(new Location(s.world, 1.5, 64, 1.5), 1.95);
            PaperRuntimeScheduler.EntityPayload entity = new PaperRuntimeScheduler.EntityPayload(zombie);
            scheduler.schedule(new PaperRuntimeScheduler.RuntimeTask("world", "owner", PaperRuntimeScheduler.RuntimeTask.Intent.ENTITY) {
                @Override
                public PaperRuntimeScheduler.EntityPayload getEntityPayload() {
                    return entity;
                }
            });
            s.server.tick(1);
            assertTrue(s.logged("Entity task taken for entity " + zombie.getUniqueId()));

            // Denying writes blocks the READ too: the counter stays at 1 and the block is logged
            // with the owner.
            scheduler.denyWorldWrites("world");
            scheduler.schedule(read(reads::incrementAndGet));
            assertEquals(1, reads.get());
            assertTrue(s.logged("[Scheduler] Task blocked due to world state: owner"));
            scheduler.allowWorldWrites("world");
            // Writes are allowed again, yet unloading blocks the read the same way.
            scheduler.markWorldUnloading("world");
            scheduler.schedule(read(reads::incrementAndGet));
            assertEquals(1, reads.get());
            scheduler.markWorldLoaded("world");
            // The region lock taken earlier is still held, so this read from the test thread waits
            // for the tick, which brings the count to 2.
            scheduler.schedule(read(reads::incrementAndGet));
            assertEquals(1, reads.get(), "off the main thread a read waits while its world has a lock");
            s.server.tick(1);
            assertEquals(2, reads.get());
            scheduler.shutdown();
        }
    }
}
