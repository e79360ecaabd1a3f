// Part of the PulseThreadCore replacement: a terrain query for one chunk.
package com.pulsethread.core.facet.terrain;

public record TerrainFacetQuery(int chunkX, int chunkZ) {
}
