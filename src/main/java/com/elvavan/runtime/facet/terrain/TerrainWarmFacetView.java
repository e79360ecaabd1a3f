/*
 * Immutable per-chunk terrain summary holding underground and open flags plus cave density and
 * water coverage. All four values are set once in the constructor and returned unchanged by the
 * accessors. The two numeric values are stored without any range check, so callers receive exactly
 * what was passed in.
 */
package com.elvavan.runtime.facet.terrain;

import com.pulsethread.core.facet.terrain.TerrainFacetView;

public final class TerrainWarmFacetView implements TerrainFacetView {
    private final boolean underground;
    private final boolean open;
    private final double caveDensity;
    private final double waterCoverage;

    public TerrainWarmFacetView(boolean underground, boolean open, double caveDensity, double waterCoverage) {
        this.underground = underground;
        this.open = open;
        this.caveDensity = caveDensity;
        this.waterCoverage = waterCoverage;
    }

    public boolean isUnderground() {
        return underground;
    }

    public boolean isOpen() {
        return open;
    }

    public double caveDensity() {
        return caveDensity;
    }

    public double waterCoverage() {
        return waterCoverage;
    }
}
