/*
 * Stages each kind of work through ElvaVanManager and checks its effect after ticks, where each
 * stage method returns true when it accepts the task. The read is expected on the primary thread,
 * while write, physics, TNT, structure and mod effects are awaited because they may finish off the
 * tick. The second test covers world gates. With writes denied for "gated", write and physics
 * staging return false, while a read is still accepted. For "unloading", a write staged before
 * unloadWorld is blocked by lifecycle and never runs, while one staged after it does run.
 */
package com.elvavan.runtime;

import static com.elvavan.runtime.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StageWorkTest {

    @TempDir
    Path folder;

    @Test
    void everyStagedKindIsCarriedOutAfterATick() {
        try (TestServer s = TestServer.start(folder)) {
            ElvaVanManager runtime = s.plugin.runtime();
            World world = s.world;
            AtomicBoolean readOnPrimary = new AtomicBoolean();
            AtomicBoolean wrote = new AtomicBoolean();
            // The primed TNT starts at (3.5, 64, 3.5). After the tick it is expected dead, with a
            // new TNTPrimed at the same x and z.
            TNTPrimed tnt = world.spawn(new Location(world, 3.5, 64, 3.5), TNTPrimed.class);
            Entity zombie = new Entity(new Location(world, 1.5, 64, 1.5), 1.95);

            assertTrue(runtime.stageRead("world", () -> readOnPrimary.set(Bukkit.isPrimaryThread()), "test", 1));
            assertTrue(runtime.stageWrite("world", () -> wrote.set(true), "test", 1));
            // Both flags are true here, and the explosion log checked below is at 2.5, 64.5, 2.5,
            // the centre of this block.
            assertTrue(runtime.stagePhysics(world, 2, 64, 2, Material.GLASS, true, true, "test", 1));
            assertTrue(runtime.stageTnt(tnt, "test", 1));
            assertTrue(runtime.stageEntity(zombie, "test", 1));
            assertTrue(runtime.stageStructure("world", "test"));
            assertTrue(runtime.stageMod("mymod", "grow", Map.of(), "test", 1));
            // stageMod is called with and without the trailing number. Both forms are accepted and
            // both are logged.
            assertTrue(runtime.stageMod("othermod", "spread", Map.of(), "test"));
            // Two ticks are given. Only the read is asserted directly; the other effects are
            // awaited.
            s.server.tick(2);

            assertTrue(readOnPrimary.get());
            await(wrote::get);
            await(() -> world.getBlockAt(2, 64, 2).getType() == Material.GLASS);
            await(() -> s.logged("Explosion in world at 2.5, 64.5, 2.5") && s.logged("5 BLOCK particles"));
            assertTrue(tnt.isDead());
            assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof TNTPrimed
                    && e.getLocation().getX() == 3.5 && e.getLocation().getZ() == 3.5));
            assertTrue(s.logged("Entity AI task taken for entity " + zombie.getUniqueId()));
            await(() -> s.logged("Structure task taken for world world"));
            await(() -> s.logged("[ElvaVan][MOD] mod=mymod, action=grow, owner=test")
                    && s.logged("[ElvaVan][MOD] mod=othermod, action=spread, owner=test"));
        }
    }

    @Test
    void worldGatesRefuseAndBlockWrites() {
        try (TestServer s = TestServer.start(folder)) {
            ElvaVanManager runtime = s.plugin.runtime();
            World gated = s.server.createWorld("gated");
            AtomicBoolean read = new AtomicBoolean();
            // Writes to "gated" are denied through RuntimeRegistry, with a reason, before anything
            // is staged.
            RuntimeRegistry.denyWorldWrites("gated", "maintenance");
            assertFalse(runtime.stageWrite("gated", () -> {}, "test", 1));
            assertFalse(runtime.stagePhysics(gated, 0, 64, 0, Material.STONE, false, false, "test", 1));
            assertTrue(runtime.stageRead("gated", () -> read.set(true), "test", 1));

            s.server.createWorld("unloading");
            AtomicBoolean early = new AtomicBoolean();
            AtomicBoolean late = new AtomicBoolean();
            assertTrue(runtime.stageWrite("unloading", () -> early.set(true), "test", 1));
            // Unloading comes between the two writes, so early was staged before it and late after
            // it.
            RuntimeRegistry.unloadWorld("unloading");
            assertTrue(runtime.stageWrite("unloading", () -> late.set(true), "test", 1));
            s.server.tick(1);

            assertTrue(read.get());
            assertTrue(s.logged("Task blocked by lifecycle: owner=test, intent=WRITE"));
            await(late::get);
            // early is the write the lifecycle check blocked, so it stays false even after late
            // has run.
            assertFalse(early.get());
        }
    }
}
