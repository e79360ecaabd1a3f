/*
 * Checks EntityPerceptionGate.hasLineOfSight, built on the runtime's ray tracing, with an observer
 * at (0.5, 64, 0.5) and three players along the x axis. The results require a blocking block
 * between x 4.5 and 8.5 in the test world: the player behind it is unseen and the one before it is
 * seen. A radius smaller than the distance, a target who has quit and a removed observer each give
 * false.
 */
package com.elvavan.runtime.math;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.TestServer;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SisClient;

class EntityPerceptionGateTest {

    @TempDir
    Path folder;

    @Test
    void seesTheTargetUnlessABlockStandsBetween() {
        try (TestServer s = TestServer.start(folder)) {
            EntityPerceptionGate gate = new EntityPerceptionGate(s.plugin.runtime().rayTracing());
            Entity observer = new Entity(new Location(s.world, 0.5, 64, 0.5), 1.8);
            Player open = join(s, "Open", -4.5);
            Player behindWall = join(s, "Behind", 8.5);
            Player beforeWall = join(s, "Before", 4.5);

            assertTrue(gate.hasLineOfSight(observer, open, 16), "open ground");
            assertFalse(gate.hasLineOfSight(observer, behindWall, 16), "a wall between");
            assertTrue(gate.hasLineOfSight(observer, beforeWall, 16), "a wall behind the target");
            // The open target is 5 blocks away (0.5 to -4.5), beyond a radius of 3.
            assertFalse(gate.hasLineOfSight(observer, open, 3), "past the radius");

            s.server.quit(open);
            assertFalse(gate.hasLineOfSight(observer, open, 16), "an offline target");
            observer.remove();
            assertFalse(gate.hasLineOfSight(observer, beforeWall, 16), "a dead observer");
        }
    }

    /**
     * Every target stands at y 64 and z 0.5 with a SisClient, so only x differs between them.
     */
    private static Player join(TestServer s, String name, double x) {
        Player player = new Player(name, new Location(s.world, x, 64, 0.5), new SisClient());
        s.server.join(player);
        return player;
    }
}
