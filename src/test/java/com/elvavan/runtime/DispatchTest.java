/*
 * Checks how a RuntimeTask's dispatch picks its timing. Called on the primary thread inside
 * server.sync, the task applies at once. Called from the test thread, it waits for the next tick.
 * The test also checks that a task whose RuntimeWorldState denies writes changes nothing on either
 * path. It checks that a deferred task reads its world state again when it finally runs, so
 * marking the world unloading after dispatch still stops it. The helper test shows runGlobal,
 * runAt and runApply all holding until a tick and then running in call order, while runAsync runs
 * on another thread without one.
 */
package com.elvavan.runtime;

import static com.elvavan.runtime.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.factory.RuntimeTaskFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DispatchTest {

    @TempDir
    Path folder;

    @Test
    void aDispatchedTaskRunsNowOnThePrimaryThreadAndAtTheNextTickOffIt() {
        try (TestServer s = TestServer.start(folder)) {
            // The zombie stands in block (1,64,1). Its entity task, dispatched on the primary
            // thread, is expected to leave it dead before sync returns.
            Entity zombie = new Entity(new Location(s.world, 1.5, 64, 1.5), 1.95);
            s.server.sync(() -> {
                RuntimeTaskFactory.physicsTask(s.world, 1, 64, 1, Material.GLASS, false, false, "test", 1).dispatch(s.plugin);
                RuntimeTaskFactory.entityTask(zombie, "test", 1).dispatch(s.plugin);
                assertEquals(Material.GLASS, s.world.getBlockAt(1, 64, 1).getType());
                assertTrue(zombie.isDead());
            });

            // The same call from the test thread defers: the block stays air until one tick
            // passes.
            RuntimeTaskFactory.physicsTask(s.world, 2, 64, 1, Material.GLASS, false, false, "test", 1).dispatch(s.plugin);
            assertEquals(Material.AIR, s.world.getBlockAt(2, 64, 1).getType());
            s.server.tick(1);
            assertEquals(Material.GLASS, s.world.getBlockAt(2, 64, 1).getType());

            RuntimeTask gated = RuntimeTaskFactory.physicsTask(s.world, 3, 64, 1, Material.GLASS, false, false, "test", 1);
            RuntimeWorldState denied = new RuntimeWorldState();
            denied.denyWrites();
            gated.setWorldState(denied);
            // The gated task is dispatched on the primary thread and again from the test thread,
            // so both the immediate and the deferred path meet the denied state. Neither may place
            // glass.
            s.server.sync(() -> gated.dispatch(s.plugin));
            gated.dispatch(s.plugin);
            s.server.tick(1);
            assertEquals(Material.AIR, s.world.getBlockAt(3, 64, 1).getType());

            RuntimeTask deferred = RuntimeTaskFactory.physicsTask(s.world, 4, 64, 1, Material.GLASS, false, false, "test", 1);
            RuntimeWorldState unloading = new RuntimeWorldState();
            deferred.setWorldState(unloading);
            deferred.dispatch(s.plugin);
            // The state turns to unloading only after dispatch, between queueing and the tick, so
            // the check below proves the gate is read when the task runs and not when it is
            // dispatched.
            unloading.markUnloading();
            s.server.tick(1);
            assertEquals(Material.AIR, s.world.getBlockAt(4, 64, 1).getType(), "the gate is checked again when the deferred task runs");
        }
    }

    @Test
    void helpersRunAtTheNextTickOnAnotherThreadOrThroughTheApplyQueue() {
        try (TestServer s = TestServer.start(folder)) {
            List<String> ran = new CopyOnWriteArrayList<>();
            AtomicBoolean asyncOffPrimary = new AtomicBoolean();
            // Each tick-bound helper appends a line saying whether it ran on the primary thread.
            // runApply only records order.
            RuntimeDispatch.runGlobal(s.plugin, () -> ran.add("global on primary=" + Bukkit.isPrimaryThread()));
            RuntimeDispatch.runAt(s.plugin, new Location(s.world, 1, 64, 1), () -> ran.add("at on primary=" + Bukkit.isPrimaryThread()));
            RuntimeDispatch.runApply(s.core, "owner", () -> ran.add("apply 1"));
            RuntimeDispatch.runApply(s.core, "owner", () -> ran.add("apply 2"));
            RuntimeDispatch.runAsync(s.plugin, () -> asyncOffPrimary.set(!Bukkit.isPrimaryThread()));
            // The async task is awaited first, so by the empty check it has provably run while no
            // tick has.
            await(asyncOffPrimary::get);
            assertTrue(ran.isEmpty());

            s.server.tick(1);
            // One tick releases all four in call order, the two apply entries after global and at.
            assertEquals(List.of("global on primary=true", "at on primary=true", "apply 1", "apply 2"), ran);
        }
    }
}
