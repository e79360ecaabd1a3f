/*
 * Checks the embedded SIS bridge's life cycle and its ray requests. The first test shows that a
 * bridge starts only once a client with SIS channels joins, answers a ray from that client's reply
 * after a tick, stops when the last SIS client quits and, after a restart, is a new instance. The
 * second test sets a trust threshold so that answers are verified. It then checks a verified
 * mismatch, the 20-tick timeout fallback and that pending rays fail when a player quits.
 */
package com.elvavan.runtime.sis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.TestServer;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SisClient;

class PulseSISBridgeTest {

    private static final Vector EAST = new Vector(1, 0, 0);

    @TempDir
    Path folder;

    /**
     * Counts log lines that contain the text, so repeated starts and stops can be told apart.
     */
    private static long count(TestServer s, String part) {
        return s.log.stream().filter(line -> line.contains(part)).count();
    }

    /**
     * A GENERIC ray of length 16 from the player's eye toward +X, where the test world's wall
     * stands.
     */
    private static CompletableFuture<SISRayResponse> rayEast(PulseSISBridge bridge, Player player) {
        return bridge.requestRay(player, player.getEyeLocation().toVector(), EAST, 16, SISRayProfile.GENERIC, 0);
    }

    @Test
    void startsForAClientAnswersItsRaysAndStopsWhenIdle() {
        try (TestServer s = TestServer.start(folder)) {
            // A client that listens on no channels, so the bridge has no reason to start for it.
            Player vanilla = s.join("Vanilla", new Player.Client() {
                @Override
                public Set<String> listeningChannels() {
                    return Set.of();
                }

                @Override
                public void receive(Player player, String channel, byte[] message) {
                }
            });
            s.server.tick(3);
            assertNull(s.plugin.peekSisBridge(), "a client without SIS channels is not detected");

            Player alex = s.join("Alex", new SisClient());
            s.server.tick(3);
            PulseSISBridge first = s.plugin.peekSisBridge();
            assertTrue(s.logged("[SIS] Embedded bridge started (protocol=1)"));
            assertTrue(s.logged("[SIS] client hello: player=Alex, proto=1, caps=1"));
            assertTrue(first.hasRayClient(alex.getUniqueId()));

            CompletableFuture<SISRayResponse> ray = rayEast(first, alex);
            // The reply goes through the server's client-message queue, which is drained only at
            // the start of a tick, so nothing is done before tick(1).
            assertFalse(ray.isDone());
            s.server.tick(1);
            SISRayResponse answer = ray.join();
            assertTrue(answer.hit());
            // The client's answer matches the server's own trace: block (6, 65, 0) at 5.5.
            assertEquals(new SISBlockPos(6, 65, 0), answer.hitBlock());
            assertEquals(5.5, answer.distance(), 1e-9);

            s.server.quit(alex);
            // Checked straight after the quit, with no tick, so stopping happens within the quit
            // event.
            assertTrue(s.logged("[SIS] Embedded bridge stopped."));
            assertNull(s.plugin.peekSisBridge());

            // A plain player quits in the tick the bridge sends Ivy its hello: the bridge stays for her.
            Player ivy = s.join("Ivy", new SisClient());
            s.server.getScheduler().runTaskLater(s.plugin, () -> s.server.quit(vanilla), 1);
            s.server.tick(3);
            // The restarted bridge is a new object, not the first one reused.
            assertNotSame(first, s.plugin.peekSisBridge());
            assertTrue(s.logged("[SIS] client hello: player=Ivy"));
            assertTrue(s.plugin.peekSisBridge().hasRayClient(ivy.getUniqueId()));
            s.server.quit(ivy);
            // Two stops so far: one after Alex left and one after Ivy left.
            assertEquals(2, count(s, "[SIS] Embedded bridge stopped."));
            assertNull(s.plugin.peekSisBridge());

            s.join("Alex", new SisClient());
            s.server.tick(3);
            // Three starts: Alex, Ivy, then Alex again; his second hello makes the count of 2
            // below.
            assertEquals(3, count(s, "[SIS] Embedded bridge started"));
            assertEquals(2, count(s, "[SIS] client hello: player=Alex"));

            // Disabling runs on the primary thread and stops the running bridge, which is the
            // third stop.
            s.server.sync(() -> s.server.getPluginManager().disablePlugin(s.plugin));
            assertEquals(3, count(s, "[SIS] Embedded bridge stopped."));
        }
    }

    @Test
    void verifiesAtLowTrustAndFallsBackOnTimeout() throws Exception {
        try (TestServer s = new TestServer(folder)
                .config("PulseThreadCore", "runtime: {sis: {ray: {trust-force-verify-at-or-below: 0}}}").enable()) {
            Player alex = s.join("Alex", new SisClient());
            Player bob = s.join("Bob", new SisClient(2, false));
            s.server.tick(3);
            PulseSISBridge bridge = s.plugin.ensureSisBridge();

            // Alex's client traces the wall, which is gone when its answer reaches the server.
            CompletableFuture<SISRayResponse> checked = rayEast(bridge, alex);
            // Removed without physics before the tick that delivers Alex's answer, so the server's
            // check sees air and the result becomes a miss.
            s.world.getBlockAt(6, 65, 0).setType(Material.AIR, false);
            s.server.tick(1);
            assertFalse(checked.join().hit());
            assertTrue(s.logged("[SIS] ray mismatch (player=Alex, trust=-5)"));
            // Restores the wall so the fallback trace for Bob hits it again.
            s.world.getBlockAt(6, 65, 0).setType(Material.STONE, false);

            // Bob's client never answers: the server traces after the timeout's 20 ticks.
            CompletableFuture<SISRayResponse> unanswered = rayEast(bridge, bob);
            // After 19 ticks the request still waits; the 20th tick completes it with the server's
            // own trace.
            s.server.tick(19);
            assertFalse(unanswered.isDone());
            s.server.tick(1);
            assertEquals(new SISBlockPos(6, 65, 0), unanswered.join().hitBlock());

            CompletableFuture<SISRayResponse> left = rayEast(bridge, bob);
            s.server.quit(bob);
            // The quit fails the pending future at once, without a tick.
            assertTrue(left.isCompletedExceptionally(), "a quit ends the player's pending rays");
            assertFalse(bridge.hasRayClient(bob.getUniqueId()));
            assertTrue(bridge.isStarted(), "Alex still uses the bridge");
        }
    }
}
