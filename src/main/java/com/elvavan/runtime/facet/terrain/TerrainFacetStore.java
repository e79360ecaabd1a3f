/*
 * Holds terrain views per chunk in a concurrent map, keyed by packing both chunk coordinates into
 * one long.
 */
package com.elvavan.runtime.facet.terrain;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class TerrainFacetStore {
    private final ConcurrentMap<Long, TerrainWarmFacetView> views = new ConcurrentHashMap<>();

    private static long key(int chunkX, int chunkZ) {
        // chunkX fills the high 32 bits and the masked chunkZ fills the low 32, so distinct pairs
        // never collide; the mask stops a negative chunkZ from overwriting chunkX's bits.
        return (((long) chunkX) << 32) ^ (chunkZ & 0xFFFF_FFFFL);
    }

    public TerrainWarmFacetView viewFor(int chunkX, int chunkZ) {
        // A missing chunk gets a new default view that is not stored: not underground, open, and
        // zero cave density and water coverage.
        return views.getOrDefault(key(chunkX, chunkZ), new TerrainWarmFacetView(false, true, 0.0d, 0.0d));
    }

    public void put(int chunkX, int chunkZ, TerrainWarmFacetView view) {
        views.put(key(chunkX, chunkZ), view);
    }
}
