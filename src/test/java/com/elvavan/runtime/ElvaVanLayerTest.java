package com.elvavan.runtime;

import static com.elvavan.runtime.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.factory.RuntimeTaskFactory;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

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
            layer.lockRegion("world", "0:0");
            layer.schedule(RuntimeTaskFactory.physicsTask(s.world, 2, 64, 2, Material.GLASS, false, false, "owner", 1));
            layer.schedule(RuntimeTaskFactory.structureTask("world", 2, 2, "owner", 1));
            layer.schedule(RuntimeTaskFactory.physicsTask(s.world, 20, 64, 20, Material.GLASS, false, false, "owner", 1));

            await(() -> s.world.getBlockAt(20, 64, 20).getType() == Material.GLASS);
            assertEquals(Material.AIR, s.world.getBlockAt(2, 64, 2).getType());
            assertFalse(s.logged("Structure task taken"));
            s.server.tick(1);
            assertEquals(Material.GLASS, s.world.getBlockAt(2, 64, 2).getType());
            assertTrue(s.logged("Structure task taken for world world"));

            AtomicBoolean wrote = new AtomicBoolean();
            layer.markWorldUnloading("world");
            layer.schedule(RuntimeTask.writeTask("world", () -> wrote.set(true), "owner", 1));
            assertTrue(s.logged("[ElvaVan] Task denied during world unload: owner=owner, world=world"));
            layer.markWorldLoaded("world");
            layer.schedule(RuntimeTask.writeTask("world", () -> wrote.set(true), "owner", 1));
            await(wrote::get);
            layer.shutdown();
        }
    }
}
