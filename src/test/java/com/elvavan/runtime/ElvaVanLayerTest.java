/*
 * Drives ElvaVanLayer through region locks and world unloading. With region "0:0" locked, the
 * physics and structure tasks at x,z 2 wait for a tick, while the task at x,z 20 completes without
 * one and is awaited. A write scheduled while the world is unloading is refused and logged. Once
 * the world is loaded again, the same write waits for the primary thread while any lock remains in
 * its world, and after unlocking it runs off the primary thread.
 */
package com.elvavan.runtime;

import static com.elvavan.runtime.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.factory.RuntimeTaskFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElvaVanLayerTest {

    @TempDir
    Path folder;

    @Test
    void lockedRegionsGoThroughTheApplyQueueAndUnloadingWorldsDeny() {
        try (TestServer s = TestServer.start(folder)) {
            ElvaVanLayer layer = new ElvaVanLayer(s.core, s.plugin);
            // The lock covers block (2,2) but not (20,20), which splits the three tasks below.
            layer.lockRegion("world", "0:0");
            layer.schedule(RuntimeTaskFactory.physicsTask(s.world, 2, 64, 2, Material.GLASS, false, false, "owner", 1));
            layer.schedule(RuntimeTaskFactory.structureTask("world", 2, 2, "owner", 1));
            layer.schedule(RuntimeTaskFactory.physicsTask(s.world, 20, 64, 20, Material.GLASS, false, false, "owner", 1));

            // The unlocked task finishes off-tick, so waiting for it first shows that the locked
            // ones are still held rather than not yet reached.
            await(() -> s.world.getBlockAt(20, 64, 20).getType() == Material.GLASS);
            assertEquals(Material.AIR, s.world.getBlockAt(2, 64, 2).getType());
            assertFalse(s.logged("Structure task taken"));
            // One tick releases both locked tasks: the glass appears and the structure task logs
            // its world.
            s.server.tick(1);
            assertEquals(Material.GLASS, s.world.getBlockAt(2, 64, 2).getType());
            assertTrue(s.logged("Structure task taken for world world"));

            List<Boolean> writesOnPrimary = new CopyOnWriteArrayList<>();
            RuntimeTask write = RuntimeTask.writeTask("world", () -> writesOnPrimary.add(Bukkit.isPrimaryThread()), "owner", 1);
            layer.markWorldUnloading("world");
            // The same task object is scheduled after each state change. Its runnable appends
            // whether it ran on the primary thread, so the list records each run in order.
            layer.schedule(write);
            assertTrue(s.logged("[ElvaVan] Task denied during world unload: owner=owner, world=world"));
            layer.markWorldLoaded("world");
            layer.schedule(write);
            s.server.tick(1);
            assertEquals(List.of(true), writesOnPrimary, "a write waits for the main thread while its world has a lock");
            // With no lock left, the write runs elsewhere and has to be awaited instead of ticked.
            layer.unlockRegion("world", "0:0");
            layer.schedule(write);
            await(() -> writesOnPrimary.size() == 2);
            assertEquals(List.of(true, false), writesOnPrimary);
            layer.shutdown();
        }
    }
}
