// Part of the PulseThreadCore replacement: the terrain facet's key.
package com.pulsethread.core.facet.terrain;

import com.pulsethread.core.facet.FacetKey;

public final class TerrainFacet {

    public static final FacetKey KEY = new FacetKey("terrain");

    private TerrainFacet() {}
}
