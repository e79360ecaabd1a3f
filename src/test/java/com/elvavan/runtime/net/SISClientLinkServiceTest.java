/*
 * Follows SISClientLinkService's ray offload with three clients: Alex with a recording client, Bob
 * whose client leaves rays unanswered, and Carl on protocol 1. Before the hello exchange every ray
 * falls back to the server. After 11 ticks Alex is linked with the raytrace capability and Carl is
 * refused for a protocol mismatch. The config allows one ray in flight, needs trust 55 and
 * spot-checks every answer. So a second ray while one is pending falls back, and a client hit that
 * the world no longer shows drops Alex to trust 50. Bob's ray falls back after five ticks.
 */
package com.elvavan.runtime.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.TestServer;
import com.elvavan.runtime.api.RayProfile;
import com.pulsethread.api.ray.PulseRayResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.SisClient;

class SISClientLinkServiceTest {

    @TempDir
    Path folder;

    /** The SIS client stand-in, keeping the channels it received on. */
    private static final class Recording implements Player.Client {
        final SisClient client = new SisClient();
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public Set<String> listeningChannels() {
            return client.listeningChannels();
        }

        @Override
        public void receive(Player player, String channel, byte[] message) {
            received.add(channel);
            client.receive(player, channel, message);
        }
    }

    /**
     * Casts a 16-block GENERIC ray from the player's eyes along +x.
     */
    private static CompletableFuture<PulseRayResult> rayEast(SISClientLinkService link, Player player) {
        return link.ray(player, player.getEyeLocation().toVector(), new Vector(1, 0, 0), 16, RayProfile.GENERIC);
    }

    @Test
    void offloadsRaysToALinkedTrustedClientAndFallsBackToTheServer() throws Exception {
        // config writes this YAML before enable, so the service starts with max-in-flight 1,
        // min-to-use 55 and sample rate 1.0.
        try (TestServer s = new TestServer(folder).config("ElvaVan",
                "sis-link: {raytrace: {max-in-flight: 1}, trust: {min-to-use: 55, verify-sample-rate: 1.0}}").enable()) {
            SISClientLinkService link = s.plugin.sisLink();
            Recording recording = new Recording();
            Player alex = s.join("Alex", recording);
            Player bob = s.join("Bob", new SisClient(SISProtocol.PROTOCOL_VERSION, false));
            Player carl = s.join("Carl", new SisClient(1, true));
            // getNow(null) only works because a fallback is already complete; a pending ray would
            // give null and fail on note.
            assertEquals("server_fallback", rayEast(link, alex).getNow(null).note, "not linked yet");

            s.server.tick(11);
            assertTrue(recording.received.contains(SISProtocol.SERVER_CONFIG_S2C));
            assertTrue(s.logged("[SISLink] Hello from Alex proto=2 caps=3"));
            assertTrue(link.hasClientCap(alex, SISProtocol.CAP_RAYTRACE));
            assertTrue(s.logged("[SISLink] Protocol mismatch for Carl: server=2 client=1 (offload disabled)"));
            assertFalse(link.hasClientCap(carl, SISProtocol.CAP_RAYTRACE));
            assertEquals("server_fallback", rayEast(link, carl).getNow(null).note);

            // Alex's client traces the wall, which is gone when the spot check runs.
            CompletableFuture<PulseRayResult> offloaded = rayEast(link, alex);
            // Alex's first ray is still pending, so with max-in-flight 1 this one falls back at
            // once.
            assertEquals("server_fallback", rayEast(link, alex).getNow(null).note, "over the in-flight budget");
            s.world.getBlockAt(6, 65, 0).setType(Material.AIR, false);
            // One tick lets Alex's client answer and the server run its spot check against the
            // changed world.
            s.server.tick(1);
            PulseRayResult answer = offloaded.join();
            assertTrue(answer.note.startsWith("client=Alex"));
            // 5.5 is the client's hit on the wall: from the eye at x 0.5 to the block face at x 6.
            assertEquals(5.5, answer.hits.get(0).distance, 1e-9);
            // Every answer is checked, and the mismatch leaves trust at 50, below the configured
            // 55.
            assertEquals(50, link.trust(alex));
            assertEquals("server_fallback", rayEast(link, alex).getNow(null).note, "trust below min-to-use");

            CompletableFuture<PulseRayResult> unanswered = rayEast(link, bob);
            // Four ticks leave Bob's request pending; the fifth times it out into a server
            // fallback.
            s.server.tick(4);
            assertFalse(unanswered.isDone());
            s.server.tick(1);
            assertEquals("server_fallback", unanswered.join().note);
            // The server trace now runs the full 16 blocks, since the wall was removed earlier.
            assertEquals(16, unanswered.join().hits.get(0).distance, 1e-9);
            // A null player still yields a result, marked incomplete, rather than an exception.
            assertFalse(link.ray((Player) null, new Vector(0.5, 65.5, 0.5), new Vector(1, 0, 0), 16, RayProfile.GENERIC).join().complete,
                    "no player gives no world to trace in");
        }
    }
}
