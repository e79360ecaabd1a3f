/*
 * Drives the runtime's ray tracer inside a TestServer and checks rays along the axes for distance,
 * energy, face normal, material class, medium, the sound profile's openness figures, result
 * caching and the empty result. A RayDebugObserver with room for two entries records traces only
 * after enable().
 */
package com.elvavan.runtime.perception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvavan.runtime.TestServer;
import com.elvavan.runtime.api.RayHit;
import com.elvavan.runtime.api.RayProfile;
import com.elvavan.runtime.api.RayRequest;
import com.elvavan.runtime.api.RayResult;
import com.elvavan.runtime.debug.RayDebugObserver;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeRayTracingServiceTest {

    private static final Vector EYE = new Vector(0.5, 65.5, 0.5);

    @TempDir
    Path folder;

    /**
     * Each request is global with a maximum distance of 16, so a miss reports distance 16 and
     * energy is reckoned against 16.
     */
    private static RayRequest ray(World world, Vector origin, Vector direction, RayProfile profile) {
        return RayRequest.global(world, origin, direction, profile, 16, 0);
    }

    @Test
    void tracesTheWorldsBlocksAndCachesRepeats() throws Exception {
        try (TestServer s = TestServer.start(folder)) {
            RuntimeRayTracingService tracing = s.plugin.runtime().rayTracing();
            RayDebugObserver debug = new RayDebugObserver(2);
            tracing.addObserver(debug);

            RayResult wall = tracing.trace(ray(s.world, EYE, new Vector(1, 0, 0), RayProfile.GENERIC));
            assertTrue(wall.hit);
            // The wall block is at x 6, so the ray from x 0.5 meets its west face after 6 - 0.5 =
            // 5.5, and the normal points along -X.
            assertEquals(5.5, wall.distance, 1e-9);
            // Expected energy falls linearly with distance: 1 - 5.5 / 16 = 0.65625.
            assertEquals(1 - 5.5 / 16, wall.energy, 1e-9);
            RayHit hit = wall.firstHit();
            assertEquals(-1, hit.normal.getX());
            assertEquals(RayHit.MaterialClass.SOLID, hit.materialClass);
            assertEquals(RayHit.Medium.AIR, hit.medium);
            assertEquals(0, debug.snapshot().length, "a debug observer keeps nothing until enabled");

            debug.enable();
            RayResult miss = tracing.trace(ray(s.world, EYE, new Vector(-1, 0, 0), RayProfile.GENERIC));
            assertFalse(miss.hit);
            assertEquals(16, miss.distance);
            assertEquals(1.0, miss.energy);
            // A miss still carries one hit entry named PRIMARY_MISS, so firstHit() has something
            // to return.
            assertEquals("PRIMARY_MISS", miss.firstHit().target);

            RayResult sound = tracing.trace(ray(s.world, EYE, new Vector(1, 0, 0), RayProfile.SOUND));
            assertEquals(7, sound.hits.size());
            assertEquals(1.5, sound.nearestSolidDistance, 1e-9);
            // Worked value: 1 - 0.65625 / 4 = 0.8359375 here, and 1 - 0.90625 / 2 = 0.546875 for
            // the vertical figure below.
            assertEquals(1 - (1 - 5.5 / 16) / 4, sound.horizontalOpenness, 1e-9);
            assertEquals(1 - (1 - 1.5 / 16) / 2, sound.verticalOpenness, 1e-9);
            assertEquals(1, sound.dominantBlockDirection.getX());
            assertEquals(-1, sound.dominantBlockDirection.getY());

            RayResult again = tracing.trace(ray(s.world, EYE, new Vector(1, 0, 0), RayProfile.SOUND));
            // The same ray and profile is expected to come from the cache, and after the 80 ms
            // pause the entry is expected to have expired.
            assertTrue(again.cached);
            assertTrue(again.note.endsWith(";cache=HIT"));
            Thread.sleep(80);
            assertFalse(tracing.trace(ray(s.world, EYE, new Vector(1, 0, 0), RayProfile.SOUND)).cached);

            assertSame(RayResult.EMPTY, tracing.trace(ray(s.world, EYE, new Vector(0, 0, 0), RayProfile.GENERIC)));
            RayDebugObserver.Entry[] last = debug.snapshot();
            // Five traces ran after enable(), yet the observer holds two, newest last, matching
            // its capacity of 2.
            assertEquals(2, last.length);
            assertSame(RayResult.EMPTY, last[1].result);
        }
    }

    @Test
    void classifiesWhatTheRayMeets() {
        try (TestServer s = TestServer.start(folder)) {
            RuntimeRayTracingService tracing = s.plugin.runtime().rayTracing();
            World world = s.server.createWorld("materials");
            world.getBlockAt(2, 0, 0).setType(Material.TORCH, false);
            world.getBlockAt(4, 0, 0).setType(Material.GLASS, false);
            world.getBlockAt(0, 0, 3).setType(Material.OAK_LEAVES, false);
            world.getBlockAt(0, 0, -3).setType(Material.WATER, false);
            Vector origin = new Vector(0.5, 0.5, 0.5);

            // The ray from x 0.5 passes the torch at x 2 and stops at the glass at x 4: 4 - 0.5 =
            // 3.5.
            RayHit glass = tracing.trace(ray(world, origin, new Vector(1, 0, 0), RayProfile.GENERIC)).firstHit();
            assertEquals(3.5, glass.distance, 1e-9, "the torch lets the ray pass");
            assertEquals(RayHit.MaterialClass.TRANSPARENT, glass.materialClass);
            RayHit leaves = tracing.trace(ray(world, origin, new Vector(0, 0, 1), RayProfile.GENERIC)).firstHit();
            assertEquals(RayHit.MaterialClass.POROUS, leaves.materialClass);
            // This origin lies inside the water cell, since the floor of -2.5 is -3, so the hit is
            // expected at distance 0.
            RayHit water = tracing.trace(ray(world, new Vector(0.5, 0.5, -2.5), new Vector(0, 0, -1), RayProfile.GENERIC)).firstHit();
            assertEquals(0.0, water.distance);
            assertEquals(RayHit.MaterialClass.FLUID, water.materialClass);
            assertEquals(RayHit.Medium.WATER, water.medium);
        }
    }
}
